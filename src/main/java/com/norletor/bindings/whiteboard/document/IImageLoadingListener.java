package com.norletor.bindings.whiteboard.document;

/**
 * Asked by the document for the pixels of an image resource; answers through the result.
 */
public interface IImageLoadingListener {
    void onImagePixelDataRequested(IImageLoadingResult imageLoadingResult);
}
