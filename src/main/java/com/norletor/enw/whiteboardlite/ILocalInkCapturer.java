package com.norletor.enw.whiteboardlite;

public interface ILocalInkCapturer
{
    boolean hasMoreStrokeTrajectories();

    // Converting ink strokes to internal format
    void    convertPendingInkStrokes();

    /**
     * Switches local ink capture on or off.
     */
    void    enableCapture(boolean enable);
}
