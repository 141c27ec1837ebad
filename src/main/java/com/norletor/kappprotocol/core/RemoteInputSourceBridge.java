/*
 * Wraps a native stroke-input source that the constructor creates from a parent handle, and
 * forwards hasMoreStrokeInputs and clear to native code with that handle. nativeHandle returns the
 * created handle, not the parent, and returns zero once dispose has run.
 */
package com.norletor.kappprotocol.core;

public class RemoteInputSourceBridge implements IRemoteInputSource {

    long _nativeHandle = 0;
    public RemoteInputSourceBridge(long nativeHandle) {
        this._nativeHandle = createNativeHandle (nativeHandle);
    }

    public void dispose() {
        if (_nativeHandle != 0) {
            freeNativeHandle(_nativeHandle);
            _nativeHandle = 0;
        }
    }


    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }
    public boolean hasMoreStrokeInputs() {
        return hasMoreStrokeInputs(_nativeHandle);
    }

    public void clear() {
        clear(_nativeHandle);
    }

    static native long createNativeHandle(long nativeHandle);
    static native long freeNativeHandle(long handle);

    static native boolean hasMoreStrokeInputs(long handle);
    static native void clear(long handle);

    public long nativeHandle() {
        return _nativeHandle;
    }
}
