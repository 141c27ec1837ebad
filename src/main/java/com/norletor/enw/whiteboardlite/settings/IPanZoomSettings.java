package com.norletor.enw.whiteboardlite.settings;

import android.graphics.PointF;
import android.util.Pair;

// Interface for Workspace Canvas Settings
public interface IPanZoomSettings
{
    /**
     * Get the whole Workspace Canvas Size per page. The Workspace Canvas is formed by number of pages
     *
     * @return The width and height pair of the canvas size
     */
    PointF getCanvasSizePerPage();

    /**
     * Get the number of pages this workspace has
     *
     * @return Number of pages on this workspace
     */
    int getNumberOfPages();

    /**
     * Get the friction distance past edge.
     *
     * @return Friction distance past edge
     */
    float getFrictionDistancePastEdge();

    /**
     * Returns the minimum and maximum zoom.
     *
     * @return The minimum and maximum zoom values.
     */
    Pair<Float, Float> getZoomRange();

    /**
     * Returns the minimum x and y for panning.
     *
     * @return The minimum x and y for panning.
     */
    PointF getMinimumPanCoordinate();

    /**
     * Returns the maximum x and y for panning.
     *
     * @return The maximum x and y for panning.
     */
    PointF getMaximumPanCoordinate();

    /**
     * Get whether the workspace is in Unbound mode or not.
     *
     * @return true if Unbound; false otherwise.
     */
    boolean getUnboundWorkspace();


}
