/*
 * Kinds of SparseTransform, each paired with an int code in v.
 */
package com.norletor.smartgraphictypes;

public enum SparseTransformType {
    Notebook(0), SLSO(1);

    int v;
    SparseTransformType(int v)
    {
        this.v = v;
    }
}
