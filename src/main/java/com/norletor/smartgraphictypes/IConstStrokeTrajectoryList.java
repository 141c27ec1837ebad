/*
 * Read-only count queries on a stroke trajectory list.
 */
package com.norletor.smartgraphictypes;

public interface IConstStrokeTrajectoryList {
    boolean isEmpty();
    int size();
}
