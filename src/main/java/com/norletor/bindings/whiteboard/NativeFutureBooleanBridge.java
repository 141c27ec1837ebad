package com.norletor.bindings.whiteboard;

/**
 * Result of a native operation that completes later. Takes ownership of the handle it is given.
 */
public class NativeFutureBooleanBridge {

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

    /**
     * Waits for the operation and returns its result.
     */
    public Boolean get() {
        return get(_nativeHandle);
    }

    static native void freeNativeHandle(long nativeHandle);
    static native boolean get(long nativeHandle);

    long _nativeHandle;
}
