package com.norletor.bindings.magicmarker.myscript.iink.uireferenceimplementation;

import com.myscript.iink.IImageDrawer;

/**
 * Stand-in for the recognition engine's reference image drawer (part of the engine's UI reference
 * code), which draws an export with the images of its loader.
 */
public class ImageDrawer implements IImageDrawer {
    public void setImageLoader(ImageLoader imageLoader) {
    }
}
