package com.norletor.enw.whiteboardlite;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * NativeFutureBridge
 * <br/>
 * An implementation of a future class that is instantiated and controlled at the native level.
 * This is to deal with progress of work that is performed on a thread managed in the native side.
 */
class NativeFutureBridge implements Future<Void> {
    /**
     * Owned native future handle. Zero after dispose().
     */
    long _nativeHandle;

    /**
     * Adopts the handle without copying it. This object frees it in dispose().
     */
    public NativeFutureBridge(long futureHandle) {
        _nativeHandle = futureHandle;
    }

    public void dispose() {
        // Frees once and zeroes the handle, so repeated dispose() calls and the finalizer are
        // harmless.
        if (_nativeHandle != 0)
            freeNativeHandle(_nativeHandle);
        _nativeHandle = 0;
    }

    protected void finalize() throws Throwable {
        super.finalize();

        dispose();
    }


    public boolean cancel(boolean mayInterruptIfRunning) {
        return cancel(_nativeHandle, mayInterruptIfRunning);
    }

    public boolean isCancelled() {
        return isCancelled(_nativeHandle);
    }

    public boolean isDone() {
		return isDone(_nativeHandle);
    }

    /**
     * Blocks in native code until the work completes. The result is always null, since the future
     * carries no value.
     */
    public Void get() throws InterruptedException, ExecutionException {
		get(_nativeHandle);
		// Bridge to a future implementation in the engine, returning void from engine.
		return null;
    }

    public Void get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException{
        // The timeout is converted to milliseconds with truncation. 1500 MICROSECONDS becomes 1,
        // and 999 MICROSECONDS becomes 0.
        long timeOutMilliSeconds = unit.toMillis(timeout);
        getWithTimeout(_nativeHandle, timeOutMilliSeconds);
		return null;
    }


    static native void freeNativeHandle(long nativeHandle);
    static native boolean cancel(long nativeHandle, boolean mayInterruptIfRunning);
    static native boolean isCancelled(long nativeHandle);
    static native boolean isDone(long nativeHandle);
    static native void get (long nativeHandle);
    static native void getWithTimeout (long nativeHandle, long timeoutInMilliSec);
}
