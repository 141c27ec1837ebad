package com.norletor.enw.kapp.board.util;

import android.graphics.RectF;

import com.norletor.enw.whiteboardlite.IAsyncWorkspaceNavigator;
import com.norletor.enw.whiteboardlite.ITapGestureListener;
import com.norletor.enw.whiteboardlite.IViewportChangedEventListener;

import java.util.concurrent.Future;

/**
 * An adapter for an asynchronous whiteboard workspace.
 */
public interface IAsyncWorkspaceLiteAdapter
{
    /**
     * Attempts to cancel any operations that are currently outstanding
     */
    Future<Void> cancelOutstandingOperations();

    /**
     * Returns an object that can be used to navigate the workspace
     */
    IAsyncWorkspaceNavigator getWorkspaceNavigator();

    /**
     * Returns an adapter which can be used to perform bulk update operations on annotations
     */
    IAsyncAnnotationBulkUpdaterAdapter getAnnotationBulkUpdater();

    /** Removes all ink and resets to a blank state */
    Future<Void> clear();

    /** Gets the rectangle of the current canvas */
    Future<RectF> getCanvasBounds();

    /** Gets the current viewport, in the canvas coordinate */
    Future<RectF> getCurrentViewportInCanvasCoordinate();

    /** Returns whether or not it makes sense to record ink */
    Future<Boolean> canStartInjectingInk();

    /**
     * Adds a listener that will receive notifications when the viewport rect has changed
     */
    void addViewportChangedEventListener(IViewportChangedEventListener viewportChangedEventListener);

    /**
     * Sets the viewport rect in canvas coordinate.
     *
     * @param left In canvas coordinate, top left of the view rect x coordinate
     * @param top In canvas coordinate, top left of the view rect y coordinate
     * @param right In canvas coordinate, bottom right of the view rect x coordinate
     * @param bottom In canvas coordinate, bottom right of the view rect y coordinate
     */
    void setViewportRect(float left, float top, float right, float bottom);

    /**
     * Sets a listener to be called when a tap gesture takes place on the whiteboard
     *
     * @param tapGestureListener The listener to call
     */
    void setTapGestureListener(ITapGestureListener tapGestureListener);

    /**
     * Save the current annotation cache into a string
     *
     * @return Future to be completed
     */
    Future<String> saveAnnotationCache();

    /**
     * Restore a saved annotation cache into the current workspace
     *
     * @param serializedCache the serialized annotations
     * @return Future to be completed
     */
    Future<Void> restoreAnnotationCache(String serializedCache);
}
