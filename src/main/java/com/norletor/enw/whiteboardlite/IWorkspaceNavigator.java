package com.norletor.enw.whiteboardlite;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * IWorkspaceNavigator - Interface for navigating the workspace canvas in the NorleTor whiteboard engine
 */
public interface IWorkspaceNavigator {
    /**
     * Generates a canvas image, starting from the top-left corner of the canvas
     *
     * @param width  Width of the canvas to be generated
     * @param height Height of the canvas to be generated
     * @param output A bitmap that will hold the generated image
     * @return True if the canvas image was generated successfully.
     */
    boolean generateCanvasImage(float width, float height, Bitmap output);

    /**
     * Begin navigating to the desired new anchor point. If there is an ongoing navigation operation,
     * it will be aborted. Calculation is done from the center of the screen.
     *
     * @param newAnchorPoint the new location
     * @param isAnimated     true if we wish to animate the navigation operation
     */
    void navigateToAnchorPoint(PointF newAnchorPoint, boolean isAnimated);

    /**
     * Navigate the canvas to a new anchor point
     *
     * @param newAnchorPoint the new anchor point
     * @param isAnimated     true if we wish to animated the navigation operation
     */
    void navigateToAnchorPointWithoutCallbacks(PointF newAnchorPoint, boolean isAnimated);

    /**
     * Begin navigating to the desired new anchor point and adjusts the absolute zoom at that point.
     * If there is an ongoing navigation operation, it will be aborted. Calculation is done by given Coordinate.
     *
     * @param newAnchorPoint the new location
     * @param absoluteZoom   The new absolute zoom
     */
    void navigateToAnchorPointAndAdjustAbsoluteZoom(PointF newAnchorPoint, float absoluteZoom);

    /**
     * Begin navigating to the desired new anchor point and adjusts the absolute zoom at that point.
     * If there is an ongoing navigation operation, it will be aborted. Calculation is done by given Coordinate.
     *
     * @param newAnchorPoint the new location
     * @param absoluteZoom   The new absolute zoom
     */
    void navigateToAnchorPointAndAdjustAbsoluteZoomWithoutCallbacks(PointF newAnchorPoint, float absoluteZoom);

    /**
     * Directly offset the canvas area.
     *
     * @param offset the delta value in pixels
     */
    void offsetCanvasToAnchorPoint(PointF offset);

    /**
     * Inform the engine that a canvas offset operation is about to begin.
     */
    void onCanvasOffsetBegin();

    /**
     * Inform the engine that a canvas offset operation is done being 'offsetted'.
     */
    void onCanvasOffsetEnd();
}
