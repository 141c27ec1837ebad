/*
 * Creates each IBitmap as a BitmapBridge that stores the given bitmap at construction.
 */
package com.norletor.enw.whiteboardlite;

import android.graphics.Bitmap;

class BitmapFactory{

    static IBitmap create(Bitmap bitmap)
    {
        return new BitmapBridge(bitmap);
    }
}
