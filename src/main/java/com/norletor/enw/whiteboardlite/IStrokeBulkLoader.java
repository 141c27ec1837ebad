/*
 * Loads a stroke history's key frame asynchronously, either with defaults or under an IPolicy that
 * sets the redraw interval, redraw only at the end, and clearing the canvas before loading.
 */
package com.norletor.enw.whiteboardlite;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public interface IStrokeBulkLoader
{
    Future<Void> loadStrokeKeyFrame(IStrokeHistory stroke_history);

    interface IPolicy
    {
        long    getRedrawInterval();
        boolean getRedrawOnlyAtTheEndFlag();
        boolean getClearCanvasBeforeLoading();

        /**
         * The interval is set with a TimeUnit, but getRedrawInterval returns a bare long whose
         * unit the interface does not fix.
         */
        void    setRedrawInterval          (long redraw_interval_value, TimeUnit time_unit);
        void    setRedrawOnlyAtTheEndFlag  (boolean redraw_only_at_the_end_flag);
        void    setClearCanvasBeforeLoading(boolean clear_canvas_before_loading);
    }

    // Create empty policy...
    IPolicy createPolicy();

    Future<Void> loadStrokeKeyFrame(IPolicy policy, IStrokeHistory stroke_history);
}
