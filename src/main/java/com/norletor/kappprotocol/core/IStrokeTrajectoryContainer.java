/*
 * Declares only a size count for a stroke trajectory container.
 */
package com.norletor.kappprotocol.core;

public interface IStrokeTrajectoryContainer {
	int size();
}
