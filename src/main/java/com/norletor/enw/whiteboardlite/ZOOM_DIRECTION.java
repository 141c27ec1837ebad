package com.norletor.enw.whiteboardlite;

// Zoom directions.
public enum ZOOM_DIRECTION {
    /**
     * zoomCanvas acts only on these two values; null does nothing.
     */
    ZOOM_IN,    // Zoom in
    ZOOM_OUT    // Zoom out
}
