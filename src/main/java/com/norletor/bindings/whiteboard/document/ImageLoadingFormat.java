package com.norletor.bindings.whiteboard.document;

/**
 * Pixel layout of a loaded image's data.
 */
public enum ImageLoadingFormat {
    RGBA32
}
