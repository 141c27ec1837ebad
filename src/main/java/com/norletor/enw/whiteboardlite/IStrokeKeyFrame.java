package com.norletor.enw.whiteboardlite;

import com.norletor.smartgraphictypes.IConstStrokeTrajectoryList;

/**
 * Strokes captured as of the time returned by getAsOfTimestamp.
 */
public interface IStrokeKeyFrame
{
    IConstStrokeTrajectoryList      getStrokes();

    // Timestamp as of which this key frame's strokes were taken.
    long                            getAsOfTimestamp();
}
