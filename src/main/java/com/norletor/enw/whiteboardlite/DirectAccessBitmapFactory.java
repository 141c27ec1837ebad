/*
 * Shared factory instance, created at class load and reached through instance(), that wraps each
 * Bitmap in a new DirectAccessBitmapBridge.
 */
package com.norletor.enw.whiteboardlite;

import android.graphics.Bitmap;

public class DirectAccessBitmapFactory
{
    static DirectAccessBitmapFactory _instance = new DirectAccessBitmapFactory();

    public IDirectAccessBitmap createBitmap(Bitmap bitmap)
    {
        return new DirectAccessBitmapBridge(bitmap);
    }

    public static DirectAccessBitmapFactory instance()
    {
        return _instance;
    }
}
