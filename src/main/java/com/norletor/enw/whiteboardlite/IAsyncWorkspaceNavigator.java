package com.norletor.enw.whiteboardlite;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.util.concurrent.Future;

/**
 * Canvas navigation. Every anchor point is in canvas coordinates, and every call returns a Future
 * that signals completion.
 */
public interface IAsyncWorkspaceNavigator
{
    /// <summary>
    /// Navigate to an absolute coordinate on the canvas.
    /// navigate_center_on_point - should center viewport on this point
    /// else - should offset canvas in order to reveal the point.
    /// </summary>
    Future<Void> navigateToAnchorPoint(PointF anchor_in_canvas_coords, boolean navigate_center_on_point);

    /// <summary>
    /// Internal use only
    /// </summary>
    Future<Void> navigateToAnchorPointWithoutCallbacks(PointF anchor_in_canvas_coords, boolean navigate_center_on_point);

    /// <summary>
    /// Navigate to an absolute coordinate on the canvas with adjusted absolute zoom.
    /// </summary>
    Future<Void> navigateToAnchorPointAndAdjustAbsoluteZoom(PointF anchor_in_canvas_coords, float target_zoom_ratio);

    /// <summary>
    /// Internal use only
    /// </summary>
    Future<Void> navigateToAnchorPointAndAdjustAbsoluteZoomWithoutCallbacks(PointF anchor_in_canvas_coords, float target_zoom_ratio);

    /// <summary>
    /// Offset the canvas to the target point
    /// </summary>
    Future<Void> offsetCanvasToAnchorPoint(PointF anchor_in_canvas_coords);

    /**
     * onCanvasOffsetBegin and onCanvasOffsetEnd bracket one drag, so each begin needs a matching
     * end.
     */
    Future<Void> onCanvasOffsetBegin(); ///< on drag-offset begin

    Future<Void> onCanvasOffsetEnd(); ///< on drag-offset end

    /// <summary>
    /// Rendering
    /// </summary>
    Future<Boolean> generateCanvasImage(float width, float height, Bitmap background_image);
}
