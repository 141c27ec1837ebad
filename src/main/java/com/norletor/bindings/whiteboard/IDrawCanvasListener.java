package com.norletor.bindings.whiteboard;

/**
 * Asked by the workspace to draw the canvas again.
 */
public interface IDrawCanvasListener
{
    void onRequestDrawCanvas();
}
