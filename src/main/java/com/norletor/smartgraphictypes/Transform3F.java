/*
 * Wraps a float array of transform data. getData returns the array itself, while makeCopy gives
 * the copy its own array.
 */
package com.norletor.smartgraphictypes;

import java.util.Arrays;

public class Transform3F implements Transform {
    private float[] _data;

    public Transform3F(float[] data) {
        _data = data;
    }

    public float[] getData() {
        return _data;
    }

    public Transform makeCopy() {
        return new Transform3F(Arrays.copyOf(_data, _data.length));
    }
}
