/*
 * Hands a Bitmap to native code, which returns a ByteBuffer that serves both as the data view and
 * as the handle passed back to free it; freeing happens explicitly or on finalization.
 */
package com.norletor.enw.whiteboardlite;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

class BitmapBridge
    implements IBitmap
{
    public BitmapBridge() {}

    public BitmapBridge(Bitmap bitmap)
    {
        storeBitmap(bitmap);
    }

    @Override
    public void storeBitmap(Bitmap bitmap)
    {
        // Storing again releases the previous native block first, so replacing the bitmap does not
        // keep the old block alive.
        if (_nativeHandle != null)
        {
            freeBitmap();
        }

        _nativeHandle = storeBitmapData(bitmap);
    }

    @Override
    public void freeBitmap()
    {
        if (_nativeHandle == null)
            return;

        freeBitmapData(_nativeHandle);

        // Nulling the handle turns later freeBitmap and finalize calls into no-ops.
        _nativeHandle = null;
    }

    @Override
    public ByteBuffer getBitmapData()
    {
        // Null when nothing is stored or after freeBitmap.
        return _nativeHandle;
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();

        if (_nativeHandle == null)
            return;

        freeBitmap();
    }

    private native  ByteBuffer storeBitmapData(Bitmap bitmap);
    private native  void       freeBitmapData (ByteBuffer memblock);

    ByteBuffer _nativeHandle = null;

}
