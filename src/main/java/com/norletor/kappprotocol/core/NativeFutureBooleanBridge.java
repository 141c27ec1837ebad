/*
 * Adapts a native asynchronous boolean result to java.util.concurrent.Future and takes ownership
 * of the handle passed in rather than creating one. Every Future method forwards to a static
 * native call with that handle. dispose frees the handle once, and finalize calls dispose.
 */
package com.norletor.kappprotocol.core;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * NativeFutureBooleanBridge is a C++ related class.
 */

public class NativeFutureBooleanBridge  implements Future<Boolean> {

    long _nativeHandle;

    public NativeFutureBooleanBridge(long nativeHandle) {
        _nativeHandle = nativeHandle;
    }


    public void dispose() {
        if (_nativeHandle != 0) {
            freeNativeHandle(_nativeHandle);
            // Zeroing the handle means a later finalize skips the free after an explicit dispose.
            _nativeHandle = 0;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

    @Override
    public boolean cancel(boolean b) {
        return cancel(_nativeHandle, b);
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
        // The native boolean is autoboxed, so this path never returns null.
        return get(_nativeHandle);
    }

    @Override
    public Boolean get(long timeOut, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
        // TimeUnit.toMillis truncates, so 3 seconds becomes 3000 but 500 microseconds becomes 0
        // milliseconds.
        long timeOutInMilliseconds = timeUnit.toMillis(timeOut);
        return getWithTimeout(_nativeHandle, timeOutInMilliseconds);
    }

    static native void freeNativeHandle(long handle);
    static native boolean cancel(long handle, boolean b);
    static native boolean isCancelled(long handle);
    static native boolean isDone(long handle);
    static native boolean get(long handle);
    static native boolean getWithTimeout(long handle, long timeOutMillis);

}
