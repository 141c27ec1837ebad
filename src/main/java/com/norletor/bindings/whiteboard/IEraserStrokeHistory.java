package com.norletor.bindings.whiteboard;

import com.norletor.enw.whiteboardlite.IHistoryFilter;
import com.norletor.smartgraphictypes.IConstStrokeTrajectoryList;

/**
 * History of the eraser strokes; dispose() releases it.
 */
public interface IEraserStrokeHistory
{
    IConstStrokeTrajectoryList getStrokes();
    IConstStrokeTrajectoryList getStrokes(IHistoryFilter filter);
    void dispose();
}
