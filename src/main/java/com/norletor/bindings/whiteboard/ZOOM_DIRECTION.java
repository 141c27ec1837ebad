package com.norletor.bindings.whiteboard;

public enum ZOOM_DIRECTION {
    ZOOM_IN,    // Zoom in
    ZOOM_OUT    // Zoom out
}
