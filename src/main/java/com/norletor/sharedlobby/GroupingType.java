package com.norletor.sharedlobby;

/**
 * How entries are grouped by date; without one they are grouped by how recent they are.
 */
public enum GroupingType {
    MONTHLY
}
