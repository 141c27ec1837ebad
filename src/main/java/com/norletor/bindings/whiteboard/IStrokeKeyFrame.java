package com.norletor.bindings.whiteboard;

import com.norletor.smartgraphictypes.IConstStrokeTrajectoryList;

/**
 * The strokes of a history as of one timestamp; dispose() releases it.
 */
public interface IStrokeKeyFrame
{
    IConstStrokeTrajectoryList getStrokes();
    long getAsOfTimestamp();
    void dispose();
}
