/*
 * Manages a bitmap's data as a ByteBuffer: store a Bitmap, read the buffer, then free it.
 */
package com.norletor.enw.whiteboardlite;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

interface IBitmap
{
    void        storeBitmap(Bitmap bitmap);

    void        freeBitmap();

    ByteBuffer  getBitmapData();

}
