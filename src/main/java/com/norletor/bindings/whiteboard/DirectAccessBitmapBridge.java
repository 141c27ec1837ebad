package com.norletor.bindings.whiteboard;

import android.graphics.Bitmap;

import com.norletor.enw.whiteboardlite.IDirectAccessBitmap;

/**
 * A Bitmap the native page preview draws into directly. Keeps the Bitmap reachable for as long as
 * its native handle exists.
 */
public class DirectAccessBitmapBridge implements IDirectAccessBitmap
{
    public DirectAccessBitmapBridge(Bitmap bitmap)
    {
        _bitmap = bitmap;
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
    private static native void freeNativeHandle(long nativeHandle);

    Bitmap _bitmap;
    long _nativeHandle;
}
