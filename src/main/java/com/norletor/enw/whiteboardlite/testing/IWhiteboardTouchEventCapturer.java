package com.norletor.enw.whiteboardlite.testing;

import com.norletor.enw.whiteboardlite.WhiteboardTouchEvent;

/**
 * This interface defines contract for capturing touch events when they are first received in the Whiteboard application framework.
 */
public interface IWhiteboardTouchEventCapturer
{
    /**
     * Captures a Whiteboard touch event.
     *
     * @param e the whiteboard touch event to capture
     */
    void capture(WhiteboardTouchEvent e);
}
