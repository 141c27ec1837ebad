/*
 * Exposes the strokes and the as-of timestamp of a native stroke key frame. It calls native code
 * directly on the caller's thread without any validity check. dispose() frees the handle once, and
 * finalize() calls it as a fallback.
 */
package com.norletor.bindings.whiteboard;

import com.norletor.bindings.smartgraphictypes.ConstStrokeTrajectoryListBridge;
import com.norletor.smartgraphictypes.IConstStrokeTrajectoryList;

class StrokeKeyFrameBridge implements IStrokeKeyFrame {
    public StrokeKeyFrameBridge(long meld_handle) {
        _nativeHandle = meld_handle;
    }

    @Override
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

    public IConstStrokeTrajectoryList getStrokes() {
        // Every call creates a new ConstStrokeTrajectoryListBridge around the handle that native
        // code returns.
        return new ConstStrokeTrajectoryListBridge(getStrokes(_nativeHandle));
    }

    public long getAsOfTimestamp() {
        return getAsOfTimestamp(_nativeHandle);
    }

    // Native methods
    static native void freeNativeHandle(long nativeHandle);

    static native long getStrokes(long nativeHandle);

    static native long getAsOfTimestamp(long nativeHandle);

    // Data members
    long _nativeHandle = 0;
}
