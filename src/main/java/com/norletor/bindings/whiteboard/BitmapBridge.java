/*
 * Copies a Bitmap's data into a native memory block on construction and frees that block when the
 * object is finalized, so the block lives as long as the Java object.
 */
package com.norletor.bindings.whiteboard;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Bitmap data copied into a native block, which native code reads through _nativeHandle.
 */
public class BitmapBridge
{
    public BitmapBridge(Bitmap bitmap)
    {
        _nativeHandle = storeBitmapData(bitmap);
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        // Skips the free when no block is held.
        if (_nativeHandle != null)
        {
            freeBitmapData(_nativeHandle);
            _nativeHandle = null;
        }
    }

    private native ByteBuffer storeBitmapData(Bitmap bitmap);
    private native void freeBitmapData(ByteBuffer memblock);

    ByteBuffer _nativeHandle = null;
}
