package com.norletor.enw.whiteboardlite;

/**
 * Notified when the canvas needs redrawing. The listener performs the draw.
 */
public interface IDrawCanvasListener
{
    /**
     * Called when the canvas should be drawn.
     */
    void onRequestDrawCanvas();

}
