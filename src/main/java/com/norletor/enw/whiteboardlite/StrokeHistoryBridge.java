/*
 * Wraps a native stroke history: each operation first asks native code whether the handle is still
 * valid and throws IllegalStateException if not, then forwards to a static JNI method. Stroke
 * lists are accepted only as the smartgraphictypes bridge classes, whose handles are unwrapped by
 * cast. Key frames and eraser histories are returned as new bridges on every call.
 */
package com.norletor.enw.whiteboardlite;

import com.norletor.smartgraphictypes.ConstStrokeTrajectoryListBridge;
import com.norletor.smartgraphictypes.IConstStrokeTrajectoryList;
import com.norletor.smartgraphictypes.IStrokeTrajectoryList;
import com.norletor.smartgraphictypes.StrokeTrajectoryListBridge;

/*!
 * \class StrokeHistoryBridge
 *
 * \brief This code is not thread-safe.
 */

class StrokeHistoryBridge implements IStrokeHistory
{
    /**
     * Stores the handle without duplicating it; this bridge frees it in dispose.
     */
    public StrokeHistoryBridge(long nativeHandle)
    {
        _nativeHandle = nativeHandle;
    }

    /**
     * Used by StrokeBulkLoaderBridge to pass this history to native loads; unlike the operations
     * below, it does no validity check.
     */
    public long nativeHandle() { return _nativeHandle; }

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
    
    /**!
     * \brief Add the specified strokes to the history
     */
    @Override
    public void addStrokes(IStrokeTrajectoryList strokeTrajectories)
    {
        checkNativeObjectValidity();

        // A mutable list must be a StrokeTrajectoryListBridge; any other IStrokeTrajectoryList
        // implementation fails with ClassCastException.
        addStrokes_StrokeTrajectoryList(_nativeHandle,
            ((StrokeTrajectoryListBridge)strokeTrajectories).nativeHandle());
    }

    @Override
    public void addStrokes(IConstStrokeTrajectoryList strokeTrajectories)
    {
        checkNativeObjectValidity();

        // The const overload follows the same rule with ConstStrokeTrajectoryListBridge.
        addStrokes_ConstStrokeTrajectoryList(_nativeHandle,
            ((ConstStrokeTrajectoryListBridge)strokeTrajectories).nativeHandle());
    }

    /**!
     * \brief Get the timestamp of the most recently added stroke.
     */
    @Override
    public long getMostRecentStrokeTimestamp()
    {
        checkNativeObjectValidity();

        return getMostRecentStrokeTimestamp(_nativeHandle);
    }

    /**!
     * \brief Create a key frame of the current state of the history.
     */
    @Override
    public IStrokeKeyFrame createStrokeKeyFrame()
    {
        checkNativeObjectValidity();

        return new StrokeKeyFrameBridge(createStrokeKeyFrame(_nativeHandle));
    }

    @Override
    public IEraserStrokeHistory getEraserStrokeHistory()
    {
        checkNativeObjectValidity();

        // A new bridge is made on every call, so each returned eraser history has its own Java
        // wrapper.
        return new EraserStrokeHistoryBridge(getEraserStrokeHistory(_nativeHandle));
    }

    /**
     * Validity is decided by native code from the handle, not by a zero test in Java; on failure
     * the call throws before any native operation runs.
     */
    void checkNativeObjectValidity()
    {
        if (!isValid(_nativeHandle))
            throw new java.lang.IllegalStateException("native StrokeHistory object has been moved");
    }

    static native boolean isValid(long nativeHandle);
    static native void freeNativeHandle(long nativeHandle);
    static native void addStrokes_StrokeTrajectoryList(long nativeHandle,
        long strokeTrajectories);
    static native void addStrokes_ConstStrokeTrajectoryList(long nativeHandle,
        long strokeTrajectories);
    static native long getMostRecentStrokeTimestamp(long nativeHandle);
    static native long createStrokeKeyFrame(long nativeHandle);
    static native long getEraserStrokeHistory(long nativeHandle);

    long _nativeHandle = 0;
}
