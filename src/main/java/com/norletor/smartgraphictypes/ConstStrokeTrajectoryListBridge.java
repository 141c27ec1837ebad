/*
 * Wraps a native handle to a read-only stroke trajectory list and forwards size and isEmpty to the
 * SMARTGraphicTypes library. The static block loads that library when the class is first used.
 */
package com.norletor.smartgraphictypes;

public class ConstStrokeTrajectoryListBridge implements IConstStrokeTrajectoryList {

    static {
        System.loadLibrary("SMARTGraphicTypes");
    }

    long _nativeHandle = 0;

    public ConstStrokeTrajectoryListBridge(long pData) {
        _nativeHandle = pData;
    }


    public long nativeHandle() {
        return _nativeHandle;
    }

    /**
     * Frees the native list once and zeroes the handle, so repeated calls and the finalizer do
     * nothing more.
     */
    public void dispose() {
        if (_nativeHandle != 0) {
            freeNativeHandle(_nativeHandle);
            _nativeHandle = 0;
        }
    }

    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

    @Override
    public int size() {
        return size(_nativeHandle);
    }

    @Override
    public boolean isEmpty() {
        return isEmpty(_nativeHandle);
    }

    static native void freeNativeHandle(long pData);

    static native int size(long pData);

    static native boolean isEmpty(long pData);
}
