/*
 * Wraps an Android Bitmap together with a native handle created from it. It holds the Bitmap
 * reference while the handle exists, and dispose or finalization frees the handle once and drops
 * the reference.
 */
package com.norletor.enw.whiteboardlite;

import android.graphics.Bitmap;

public class DirectAccessBitmapBridge
    implements IDirectAccessBitmap
{
    public DirectAccessBitmapBridge(Bitmap bitmap)
    {
        _bitmap       = bitmap;
        _nativeHandle = createNativeHandle(bitmap);
    }

    public long getNativeHandle()
    {
        return _nativeHandle;
    }


    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        dispose();
    }

    public void dispose()
    {
        if (_nativeHandle != 0)
        {
            freeNativeHandle(_nativeHandle);
            _nativeHandle = 0;
        }

        _bitmap = null;
    }


    private static native long createNativeHandle(Bitmap bitmap);

    private static native void freeNativeHandle  (long   native_handle);

    /**
     * Referenced here so the Bitmap stays reachable for as long as this object holds the native
     * handle.
     */
    Bitmap _bitmap;
    long   _nativeHandle;
}
