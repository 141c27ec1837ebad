package com.norletor.bindings.whiteboard.document;

import android.graphics.PointF;

/**
 * One pending image request of the document. The setters return this result so they chain;
 * setPixels hands the pixels over (null when the image could not be loaded).
 */
public interface IImageLoadingResult {
    String getImageResouceId();

    PointF getImageSize();

    IImageLoadingResult setMagnificationFilter(ImageInterpolationMode mode);

    IImageLoadingResult setMinificationFilter(ImageInterpolationMode mode);

    IImageLoadingResult setTransparency(boolean transparency);

    IImageLoadingResult setPremultipliedAlpha(boolean premultipliedAlpha);

    IImageLoadingResult setFormat(ImageLoadingFormat format);

    IImageLoadingResult setFlipYAxis(boolean flipYAxis);

    void setPixels(PixelBuffer pixels);
}
