/*
 * Injects stroke trajectory lists, mutable or const, with begin and end calls bracketing the
 * injection.
 */
package com.norletor.enw.whiteboardlite;

import com.norletor.smartgraphictypes.IConstStrokeTrajectoryList;
import com.norletor.smartgraphictypes.IStrokeTrajectoryList;

interface IStrokeInjector
{
    void beginStrokeInjection();

    void injectStrokeTrajectory(IStrokeTrajectoryList stroke_trajectory_list);

    void injectStrokeTrajectory(IConstStrokeTrajectoryList stroke_trajectory_list);

    void endStrokeInjection();
}
