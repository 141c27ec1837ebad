package com.norletor.smartgraphictypes;

/**
 * The one Point that stands for the centre of the annotation being transformed.
 */
public class CenterPoint implements Point {
    private static final CenterPoint INSTANCE = new CenterPoint();

    private CenterPoint() {
    }

    public static Point getInstance() {
        return INSTANCE;
    }
}
