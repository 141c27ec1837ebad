package com.norletor.enw.whiteboardlite;

import android.graphics.Color;
import android.graphics.RectF;

import java.util.concurrent.Future;

/**
 * Owns the native page preview handle passed to the constructor. Each generated image returns a
 * future that owns its own native handle.
 */
public class PagePreviewLiteBridge implements IPagePreviewLite {
    /**
     * Create a new page preview from the provide native handle
     *
     * @param nativeHandle a handle to the native page preview
     */
    public PagePreviewLiteBridge(long nativeHandle) {
        _nativeHandle = nativeHandle;
    }

    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

    public void dispose() {
        if (_nativeHandle != 0)
            freeNativeHandle(_nativeHandle);
        _nativeHandle = 0;
    }


    /**
     * Generate a canvas image from a given stroke history
     *
     * @param history The strokes history to use for the canvas generation
     * @param output  The bitmap to use for the canvas generated image
     * @return A future object to check when the operation is done
     */
    public Future<Boolean> generateCanvasImage(IStrokeHistory history, IDirectAccessBitmap output) {
        // history must be a StrokeHistoryBridge and output a DirectAccessBitmapBridge. Any other
        // implementation throws ClassCastException.
        return new NativeFutureBooleanBridge(generateCanvasImage1(_nativeHandle, ((StrokeHistoryBridge) history).nativeHandle(),
                ((DirectAccessBitmapBridge) output).getNativeHandle()));
    }

    /**
     * Generate a canvas image from a given stroke history
     *
     * @param history           The strokes history to use for the canvas generation
     * @param backgroundPadding A RectF that describes the additional area around the canvas to be generated
     * @param output            The bitmap to use for the canvas generated image
     * @return A future object to check when the operation is done
     */
    public Future<Boolean> generateCanvasImage(IStrokeHistory history, RectF backgroundPadding, IDirectAccessBitmap output) {
        // Padding is passed as top, left, bottom, right. This matches the native signature, not
        // the RectF constructor order (left, top, right, bottom).
        return new NativeFutureBooleanBridge(generateCanvasImage2(_nativeHandle, ((StrokeHistoryBridge) history).nativeHandle(),
                backgroundPadding.top,
                backgroundPadding.left,
                backgroundPadding.bottom,
                backgroundPadding.right,
                ((DirectAccessBitmapBridge)output).getNativeHandle()));
    }

    @Override
    public Future<Boolean> generateCanvasImage(IStrokeHistory history, GenerationParameters parameters, IDirectAccessBitmap output) {
        // Dispatch: null parameters use the plain overload, and missing background properties use
        // the padding-only overload. Otherwise the full call is made, with a null canvas rect
        // treated as zero padding.
        if (parameters == null)
            return generateCanvasImage(history, output);
        BackgroundImageProperties bgProperties = parameters.getBackgroundImageProperties();
        if (bgProperties == null)
            return generateCanvasImage(history, parameters.getCavasRect() != null ? parameters.getCavasRect() : new RectF(), output);

        RectF padding = parameters.getCavasRect();
        if (padding == null) padding = new RectF();
        // The blending color is optional. When it is absent, channels 0, 0, 0 are sent and
        // blendingGiven tells the native side to ignore them.
        boolean blendingGiven = bgProperties.getBlendingColor() != null;
        int blendingColor = 0;
        if (blendingGiven) blendingColor = bgProperties.getBlendingColor();

        // A new BitmapBridge wraps the background image on every call. Only the RGB channels of
        // the blend color are passed: 0xFF336699 gives 51, 102, 153, and alpha is dropped.
        return new NativeFutureBooleanBridge(generateCanvasImage3(_nativeHandle, ((StrokeHistoryBridge) history).nativeHandle(),
                padding.top,
                padding.left,
                padding.bottom,
                padding.right,
                new BitmapBridge(bgProperties.getImage()),
                bgProperties.getOpacity(),
                blendingGiven,
                Color.red(blendingColor),
                Color.green(blendingColor),
                Color.blue(blendingColor),
                ((DirectAccessBitmapBridge)output).getNativeHandle()));
    }

    static native void freeNativeHandle(long nativeHandle);

    static native long generateCanvasImage1(long nativeHandle, long history, long output);

    static native long generateCanvasImage2(long nativeHandle, long history, float backgroundTopDelta, float backgroundLeftDelta, float backgroundBottomDelta, float backgroundRightDelta, long output);

    static native long generateCanvasImage3(long nativeHandle, long history, float backgroundTopDelta, float backgroundLeftDelta, float backgroundBottomDelta, float backgroundRightDelta, BitmapBridge bgImage, float bgImageOpacity, boolean blendingGiven, int blendedRed, int blendedGreen, int blendedBlue, long output);

    long _nativeHandle;
}
