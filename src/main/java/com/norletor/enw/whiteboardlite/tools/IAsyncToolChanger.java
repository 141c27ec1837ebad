/*
 * Declares calls that set pen and eraser properties and switch touch input between pen, eraser,
 * selection and pan-zoom modes.
 */
package com.norletor.enw.whiteboardlite.tools;

public interface IAsyncToolChanger {
    void setPenProperties(int brushId, PenProperties penProperties);
    void switchTouchToPen(PenProperties penProperties);
    void setEraserProperties(EraserProperties eraserProperties);
    void switchTouchToEraser(EraserProperties eraserProperties);
    void switchTouchToSelection();
    void switchTouchToPanZoom();
}
