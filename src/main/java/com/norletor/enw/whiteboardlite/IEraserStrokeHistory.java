package com.norletor.enw.whiteboardlite;

import com.norletor.smartgraphictypes.IConstStrokeTrajectoryList;

/**
 * Stroke history of the eraser. The filtered getStrokes returns only the strokes the filter
 * selects.
 */
public interface IEraserStrokeHistory
{
    IConstStrokeTrajectoryList getStrokes(); // Get all strokes added since the beginning.
    IConstStrokeTrajectoryList getStrokes(IHistoryFilter filter);   // Get the strokes selected by the filter.
}
