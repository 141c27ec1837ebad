/*
 * Drives a native floating status indicator through IFloatingStatusIndicator. The constructor
 * obtains a native proxy handle for the given instance. Every setter and query then passes that
 * handle, plus its arguments, to a matching static native method. dispose or finalization frees
 * the handle and resets it to zero, so a repeated dispose does nothing.
 */
package com.norletor.enw.whiteboardlite;

import android.graphics.Color;
import android.graphics.RectF;

public class    FloatingStatusIndicatorBridge
        implements IFloatingStatusIndicator
{
    long _nativeHandle = 0;

    public FloatingStatusIndicatorBridge(long anClassInstance)
    {
        // Create a native-side proxy for the given native instance
        _nativeHandle = createNativeHandle(anClassInstance);
    }

    public void dispose()
    {
        if (_nativeHandle != 0)
        {
            freeNativeHandle(_nativeHandle);
        }
        _nativeHandle = 0;
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        dispose();
    }

    @Override
    public void setVisibility(boolean visible)
    {
        setVisibility(_nativeHandle, visible);
    }

    @Override
    public void setColor(int color)
    {
        // Splits the packed ARGB int into channels with android.graphics.Color before crossing to
        // native code; for example 0x80FF0000 becomes r=255, g=0, b=0, a=128.
        setColor(_nativeHandle, Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color));
    }

    @Override
    public RectF getRectInScreenCoordinate()
    {
        // The returned RectF is built on the native side; x and y of hitTest use the same screen
        // coordinates.
        return getRectInScreenCoordinate(_nativeHandle);
    }

    @Override
    public boolean hitTest(float x, float y)
    {
        return hitTest(_nativeHandle, x, y);
    }

    @Override
    public void setRadius(int pixels)
    {
        // The value is passed through unchanged in pixels, with no scaling on the Java side.
        setRadius(_nativeHandle, pixels);
    }

    @Override
    public void setBottomRightMargin(int margin_in_pixels)
    {
        setBottomRightMargin(_nativeHandle, margin_in_pixels);
    }

    // Native Methods
    private static native long createNativeHandle(long anClassInstance);

    private static native void freeNativeHandle(long nativeHandle);

    private static native void setVisibility(long nativeHandle, boolean visible);

    private static native void setColor(long nativeHandle, int r, int g, int b, int a);

    private static native RectF getRectInScreenCoordinate(long nativeHandle);

    private static native boolean hitTest(long nativeHandle, float x, float y);

    private static native void setRadius(long nativeHandle, int radius);

    private static native void setBottomRightMargin(long nativeHandle, int margin);
}
