/*
 * Wraps a native stroke history so callers can add stroke lists, read the latest stroke timestamp,
 * and create key frames and eraser histories. Unlike the task-based bridges, every public call
 * runs synchronously on the caller's thread. Each stroke operation first asks native code whether
 * the handle is still valid and throws IllegalStateException if it is not.
 */
package com.norletor.bindings.whiteboard;

import com.norletor.bindings.smartgraphictypes.ConstStrokeTrajectoryListBridge;
import com.norletor.smartgraphictypes.IConstStrokeTrajectoryList;
import com.norletor.smartgraphictypes.IStrokeTrajectoryList;
import com.norletor.bindings.smartgraphictypes.StrokeTrajectoryListBridge;
import com.norletor.enw.whiteboardlite.IEraserStrokeHistory;

class StrokeHistoryBridge implements IStrokeHistory {
    public StrokeHistoryBridge(long meld_handle) {
        _nativeHandle = meld_handle;
    }

    /**
     * Returns the raw handle without a validity check; it is zero after dispose().
     */
    public long nativeHandle() {
        return _nativeHandle;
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

    @Override
    public void addStrokes(IStrokeTrajectoryList strokes) {
        checkNativeObjectValidity();
        // Accepts only the StrokeTrajectoryListBridge implementation; any other
        // IStrokeTrajectoryList throws ClassCastException here.
        addStrokes_StrokeTrajectoryList(_nativeHandle, ((StrokeTrajectoryListBridge) strokes).nativeHandle());
    }

    @Override
    public void addStrokes(IConstStrokeTrajectoryList strokes) {
        checkNativeObjectValidity();
        addStrokes_ConstStrokeTrajectoryList(_nativeHandle, ((ConstStrokeTrajectoryListBridge) strokes).nativeHandle());
    }

    @Override
    public long getMostRecentStrokeTimestamp() {
        checkNativeObjectValidity();
        return getMostRecentStrokeTimestamp(_nativeHandle);
    }

    @Override
    public IStrokeKeyFrame createStrokeKeyFrame() {
        checkNativeObjectValidity();
        // Each call wraps the returned native key frame in its own bridge, which frees that handle
        // in its dispose() or finalizer.
        return new StrokeKeyFrameBridge(createStrokeKeyFrame(_nativeHandle));
    }

    @Override
    public IEraserStrokeHistory getEraserStrokeHistory() {
        checkNativeObjectValidity();
        return new EraserStrokeHistoryBridge(getEraserStrokeHistory(_nativeHandle));
    }

    void checkNativeObjectValidity() {
        // The check goes to native code on every call, because a nonzero handle here can still
        // refer to a native object that is no longer usable.
        if (!isValid(_nativeHandle)) {
            throw new IllegalStateException("native StrokeHistory object has been moved");
        }
    }

    // Native methods
    static native boolean isValid(long nativeHandle);

    static native void freeNativeHandle(long nativeHandle);

    static native void addStrokes_StrokeTrajectoryList(long nativeHandle, long strokes);

    static native void addStrokes_ConstStrokeTrajectoryList(long nativeHandle, long strokes);

    static native long getMostRecentStrokeTimestamp(long nativeHandle);

    static native long createStrokeKeyFrame(long nativeHandle);

    static native long getEraserStrokeHistory(long nativeHandle);

    // Data members
    long _nativeHandle = 0;
}
