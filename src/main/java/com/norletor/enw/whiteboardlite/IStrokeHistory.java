/*
 * Stroke history that accepts strokes as mutable or const lists, reports its most recent stroke
 * timestamp, and exposes key frames and the eraser stroke history.
 */
package com.norletor.enw.whiteboardlite;

import com.norletor.smartgraphictypes.IConstStrokeTrajectoryList;
import com.norletor.smartgraphictypes.IStrokeTrajectoryList;

public interface IStrokeHistory
{
    IStrokeKeyFrame                 createStrokeKeyFrame();
    IEraserStrokeHistory            getEraserStrokeHistory();

    long                            getMostRecentStrokeTimestamp();

    void                            addStrokes(IStrokeTrajectoryList     strokes);
    void                            addStrokes(IConstStrokeTrajectoryList strokes);
}
