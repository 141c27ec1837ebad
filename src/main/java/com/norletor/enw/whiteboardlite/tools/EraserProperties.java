/*
 * Immutable holder for an eraser stroke thickness, which is 30 when no value is given.
 */
package com.norletor.enw.whiteboardlite.tools;

public class EraserProperties {
    private float _thickness = 30;

    public EraserProperties() {
    }

    public EraserProperties(float thickness) {
        _thickness = thickness;
    }

    public float getThickness() {
        return _thickness;
    }
}
