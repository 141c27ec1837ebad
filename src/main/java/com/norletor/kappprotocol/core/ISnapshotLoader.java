/*
 * Loads snapshot data from a stream and enumerates stroke trajectories, with separate begin and
 * end loading calls.
 */
package com.norletor.kappprotocol.core;

import com.norletor.smartgraphictypes.IStrokeTrajectoryList;

import java.io.InputStream;

public interface ISnapshotLoader {
	void beginLoading();
	void endLoading();
	void load(InputStream snapshotData);
	IStrokeTrajectoryList enumerateStrokeTrajectory();
}
