/*
 * Wraps a native key frame handle that it takes over from its creator and frees in dispose.
 */
package com.norletor.enw.whiteboardlite;

import com.norletor.smartgraphictypes.ConstStrokeTrajectoryListBridge;
import com.norletor.smartgraphictypes.IConstStrokeTrajectoryList;

/**
 * \class Stroke keyframe bridge.
 */
class StrokeKeyFrameBridge implements IStrokeKeyFrame
{
    /**
     * RemoteInkServiceBridge and StrokeHistoryBridge build this from the handles their
     * createStrokeKeyFrame natives return.
     */
    public StrokeKeyFrameBridge(long nativeHandle)
    {
        _nativeHandle = nativeHandle;
    }

    public void dispose()
    {
        if (_nativeHandle != 0)
        {
            freeNativeHandle(_nativeHandle);
            _nativeHandle = 0;
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        dispose();
    }
    
    @Override
    public IConstStrokeTrajectoryList getStrokes()
    {
        // Each call wraps a fresh native list handle, so repeated calls return distinct list
        // bridges.
        return new ConstStrokeTrajectoryListBridge(getStrokes(_nativeHandle));
    }

    @Override
    public long getAsOfTimestamp()
    {
        // The timestamp is read from native code on every call.
        return getAsOfTimestamp(_nativeHandle);
    }

    static native void freeNativeHandle(long nativeHandle);
    static native long getStrokes(long nativeHandle);
    static native long getAsOfTimestamp(long nativeHandle);
    long _nativeHandle = 0;
}
