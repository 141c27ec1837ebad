package com.norletor.enw.kapp.board.coreInterface;

import android.graphics.Rect;

/**
 * ViewportDelegate fetches the viewport from somewhere.
 * 
 */
public interface ViewportDelegate {
    /**
     * Called whenever the current viewport is needed. The implementer supplies the Rect.
     */
    public Rect getCurrentViewport();
}
