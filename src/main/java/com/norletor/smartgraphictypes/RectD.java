package com.norletor.smartgraphictypes;

/**
 * Rectangle in double precision, given by its four edges.
 */
public class RectD {
    public double left;
    public double top;
    public double right;
    public double bottom;

    public RectD(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
