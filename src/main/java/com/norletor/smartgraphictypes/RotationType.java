/*
 * Units for an RSTTransform angle, each paired with an int code in v.
 */
package com.norletor.smartgraphictypes;

public enum RotationType {
    Degrees(0), Radians(1);

    int v;
    RotationType(int v)
    {
        this.v = v;
    }
}
