package com.norletor.bindings.whiteboard.document;

/**
 * Texture filter used when a loaded image is drawn scaled.
 */
public enum ImageInterpolationMode {
    Default
}
