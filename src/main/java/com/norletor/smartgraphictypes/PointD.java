/*
 * Immutable pair of double coordinates, fixed at construction.
 */
package com.norletor.smartgraphictypes;

/**
 * Point in double precision.
 */
public class PointD {
    public final double x;
    public final double y;

    public PointD(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
