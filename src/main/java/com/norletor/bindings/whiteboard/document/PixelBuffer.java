package com.norletor.bindings.whiteboard.document;

import java.nio.ByteBuffer;

/**
 * Pixel data of a loaded image, in a direct buffer that native code reads in place.
 */
public class PixelBuffer {
    private final ByteBuffer _byteBuffer;

    public PixelBuffer(int size) {
        _byteBuffer = ByteBuffer.allocateDirect(size);
    }

    public ByteBuffer getByteBuffer() {
        return _byteBuffer;
    }
}
