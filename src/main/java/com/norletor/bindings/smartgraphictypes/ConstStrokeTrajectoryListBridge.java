/*
 * Wraps a handle to a native, read-only stroke trajectory list. It asks native code for emptiness
 * and size, and frees the handle through dispose or finalization.
 */
package com.norletor.bindings.smartgraphictypes;

import com.norletor.smartgraphictypes.IConstStrokeTrajectoryList;

public class ConstStrokeTrajectoryListBridge implements IConstStrokeTrajectoryList {
    
    public ConstStrokeTrajectoryListBridge(long nativeHandle) {
        this._nativeHandle = nativeHandle;
    }
    
    public long nativeHandle() {
        return _nativeHandle;
    }
    
    /**
     * The zero check and the reset stop the handle from being freed twice when dispose runs
     * explicitly and then again from finalize.
     */
    public void dispose() {
        if(_nativeHandle != 0) {
            freeNativeHandle(_nativeHandle);
            _nativeHandle = 0;
        }
    }
    
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }
    
    @Override
    public boolean isEmpty() {
        return isEmpty(_nativeHandle);
    }

    @Override
    public int size() {
        return size(_nativeHandle);
    }
    
    static native void freeNativeHandle(long nativeHandle);
    static native boolean isEmpty(long nativeHandle);
    static native int size(long nativeHandle);

    long _nativeHandle = 0;

}
