/*
 * Exposes a native eraser stroke history through IEraserStrokeHistory. It takes ownership of a
 * handle passed in and asks native code for stroke-list handles, wrapping each in a
 * ConstStrokeTrajectoryListBridge. dispose or finalization frees the history handle once and
 * zeroes it.
 */
package com.norletor.enw.whiteboardlite;

import com.norletor.smartgraphictypes.ConstStrokeTrajectoryListBridge;
import com.norletor.smartgraphictypes.IConstStrokeTrajectoryList;

public class EraserStrokeHistoryBridge
        implements IEraserStrokeHistory {
    // Takes ownership of the given native handle; it is freed on dispose.
    public EraserStrokeHistoryBridge(long nativeHandle) {
        _nativeHandle = nativeHandle;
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

    @Override
    public IConstStrokeTrajectoryList getStrokes() {
        // Queries native code on every call and returns a new wrapper each time; nothing is
        // cached.
        return new ConstStrokeTrajectoryListBridge(getStrokes_all(_nativeHandle));
    }

    @Override
    public IConstStrokeTrajectoryList getStrokes(IHistoryFilter history_filter) {
        // Only the timestamp filter is recognised; any other filter type, and null (instanceof is
        // false for null), returns null rather than all strokes.
        if (history_filter instanceof AtOrAfterTimestampHistoryFilter) {
            AtOrAfterTimestampHistoryFilter filter = (AtOrAfterTimestampHistoryFilter) history_filter;

            // For example, a filter built with 1000 asks native code for the strokes stamped at or
            // after 1000.
            return new ConstStrokeTrajectoryListBridge(getStrokes_at_or_after(_nativeHandle, filter.getTimestamp()));
        }

        return null;
    }

    static native void freeNativeHandle(long native_handle);

    static native long getStrokes_all(long native_handle);

    static native long getStrokes_at_or_after(long native_handle, long timestamp);

    long _nativeHandle = 0;
}
