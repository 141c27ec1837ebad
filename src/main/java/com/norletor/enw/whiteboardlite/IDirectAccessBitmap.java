package com.norletor.enw.whiteboardlite;

/**
 * Bitmap whose pixels are directly accessible from native code.
 */
public interface IDirectAccessBitmap
{
}
