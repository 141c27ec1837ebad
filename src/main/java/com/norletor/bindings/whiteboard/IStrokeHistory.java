/*
 * Takes stroke trajectory lists, mutable or const, and reports the newest stroke timestamp. Key
 * frames it creates carry their own dispose(), separate from the history's, as does not apply to
 * the eraser history.
 */
package com.norletor.bindings.whiteboard;

import com.norletor.smartgraphictypes.IConstStrokeTrajectoryList;
import com.norletor.smartgraphictypes.IStrokeTrajectoryList;
import com.norletor.enw.whiteboardlite.IEraserStrokeHistory;

/**
 * History of the strokes drawn; dispose() releases it.
 */
public interface IStrokeHistory
{
    IStrokeKeyFrame createStrokeKeyFrame();
    IEraserStrokeHistory getEraserStrokeHistory();
    long getMostRecentStrokeTimestamp();
    void addStrokes(IStrokeTrajectoryList strokes);
    void addStrokes(IConstStrokeTrajectoryList strokes);
    void dispose();
}
