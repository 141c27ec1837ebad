/*
 * Declares the same pen, eraser, selection and pan-zoom calls as IAsyncToolChanger, none of which
 * returns a value.
 */
package com.norletor.enw.whiteboardlite.tools;

public interface IToolChanger {
    void setPenProperties(int brushId, PenProperties penProperties);
    void switchTouchToPen(PenProperties penProperties);
    void setEraserProperties(EraserProperties eraserProperties);
    void switchTouchToEraser(EraserProperties eraserProperties);
    void switchTouchToSelection();
    void switchTouchToPanZoom();
}
