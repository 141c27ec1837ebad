/*
 * Owns a handle to a native stroke trajectory list and forwards isEmpty and size to static
 * natives. The handle is released through dispose, or through finalize if the owner never calls
 * dispose.
 */
package com.norletor.bindings.smartgraphictypes;

import com.norletor.smartgraphictypes.IStrokeTrajectoryList;

public class StrokeTrajectoryListBridge implements IStrokeTrajectoryList {
    
    public StrokeTrajectoryListBridge(long nativeHandle) {
        this._nativeHandle = nativeHandle;
    }
    
    public long nativeHandle() {
        return _nativeHandle;
    }
    
    /**
     * Freeing only a nonzero handle and then zeroing it makes a later dispose, including the one
     * from finalize, a no-op.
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
