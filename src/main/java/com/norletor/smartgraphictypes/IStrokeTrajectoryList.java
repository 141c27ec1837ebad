/*
 * Count queries on a stroke trajectory list.
 */
package com.norletor.smartgraphictypes;

public interface IStrokeTrajectoryList {
    boolean isEmpty();
    int size();
}
