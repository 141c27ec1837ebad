/*
 * Encodes a stroke trajectory list, mutable or const, into a snapshot returned as an input stream.
 */
package com.norletor.kappprotocol.core;

import com.norletor.smartgraphictypes.IConstStrokeTrajectoryList;
import com.norletor.smartgraphictypes.IStrokeTrajectoryList;

import java.io.InputStream;

public interface ISnapshotCreator {
	InputStream encode(IStrokeTrajectoryList trajectories);
	InputStream encode(IConstStrokeTrajectoryList trajectories);
}
