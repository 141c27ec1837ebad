package com.norletor.bindings.magicmarker.myscript.iink.uireferenceimplementation;

import com.myscript.iink.Editor;

/**
 * Stand-in for the recognition engine's reference image loader (part of the engine's UI reference
 * code): the editor whose images an exported drawing uses.
 */
public class ImageLoader {
    private final Editor editor;

    public ImageLoader(Editor editor) {
        this.editor = editor;
    }
}
