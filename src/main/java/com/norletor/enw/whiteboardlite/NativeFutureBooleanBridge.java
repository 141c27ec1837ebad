/*
 * Exposes a native boolean future as a java.util.concurrent Future<Boolean>. It takes ownership of
 * the handle passed in, and each Future method forwards to a static native with that handle.
 * dispose, or finalization, frees the handle. PagePreviewLiteBridge returns its canvas-generation
 * results this way.
 */
package com.norletor.enw.whiteboardlite;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NativeFutureBooleanBridge implements Future<Boolean> {

    /**
     * Stores the handle as given, unlike the input bridges, which derive a new one.
     */
    public NativeFutureBooleanBridge(long futureHandle) {
        _nativeHandle = futureHandle;
    }

    public void dispose() {
        if (_nativeHandle != 0)
            freeNativeHandle(_nativeHandle);
        _nativeHandle = 0;
    }

    protected void finalize() throws Throwable {
        super.finalize();

        dispose();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return cancel(_nativeHandle, mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return isCancelled(_nativeHandle);
    }

    @Override
    public boolean isDone() {
        return isDone(_nativeHandle);
    }

    @Override
    public Boolean get() throws InterruptedException, ExecutionException {
        return get(_nativeHandle);
    }

    /**
     * toMillis truncates, so 2 seconds becomes 2000 ms, but 500 microseconds becomes 0 ms. The
     * native boolean is autoboxed into the returned Boolean.
     */
    @Override
    public Boolean get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        long timeOutMilliSeconds = unit.toMillis(timeout);
        return getWithTimeout(_nativeHandle, timeOutMilliSeconds);
    }


    static native void freeNativeHandle(long nativeHandle);
    static native boolean cancel(long nativeHandle, boolean mayInterruptIfRunning);
    static native boolean isCancelled(long nativeHandle);
    static native boolean isDone(long nativeHandle);
    static native boolean get (long nativeHandle);
    static native boolean getWithTimeout (long nativeHandle, long timeout);

    long _nativeHandle;
}
