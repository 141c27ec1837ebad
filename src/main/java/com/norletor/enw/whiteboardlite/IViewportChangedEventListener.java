package com.norletor.enw.whiteboardlite;

import android.graphics.RectF;

/**
 * Start and end events bracket one pan or zoom. Both receive an Args carrying the viewport
 * rectangle.
 */
public interface IViewportChangedEventListener
{
    /// <summary>
    /// Common argument for IViewportChangedEventListener            
    /// </summary>
    interface Args
    {
        boolean  getDoNotEcho();

        /// <summary>
        /// The time elapsed since the viewport change started.
        /// </summary>
        long    getElapseTime();

        /**
         * The viewport rectangle at the time of the event.
         */
        RectF         getViewportRect();
    }

    /// <summary>
    /// Event for starting dragging of viewport
    /// </summary>
    void     onViewportPanZoomStart(Args e);

    /// <summary>
    /// Event for finish with dragging of viewport
    /// </summary>
    void     onViewportPanZoomEnd(Args e);
}
