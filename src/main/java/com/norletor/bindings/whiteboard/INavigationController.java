package com.norletor.bindings.whiteboard;

import android.graphics.Bitmap;

import java.util.concurrent.Future;

/**
 * Page navigation of the workspace: the canvas overview image and moving to an anchor point.
 */
public interface INavigationController
{
    Future<Boolean> generateCanvasImage(float dpi_scalar, float page_screen_width, Bitmap out_canvas_image);
    Future<Void> navigateToAnchorPoint(float anchor_point_x, float anchor_point_y);
}
