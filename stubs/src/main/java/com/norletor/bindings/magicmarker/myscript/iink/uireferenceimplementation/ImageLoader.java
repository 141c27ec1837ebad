package com.norletor.bindings.magicmarker.myscript.iink.uireferenceimplementation;

import com.myscript.iink.Editor;

/**
 * Stand-in for the recognition engine's reference image loader (part of the engine's UI reference
 * code), which loads the images of an editor's exported drawing.
 */
public class ImageLoader {
    public ImageLoader(Editor editor) {
    }
}
