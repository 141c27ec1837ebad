package com.norletor.bindings.whiteboard.document;

import android.graphics.RectF;

import java.util.UUID;
import java.util.concurrent.Future;

/**
 * Scales a page's content into new bounds.
 */
public interface IPageScaler {
    Future<Void> scaleContent(UUID pageId, RectF newBounds, ScaleMode newBoundsScaleMode, boolean addToUndoStack);
}
