/*
 * Holds a stroke colour, stored as float components converted from an int colour, and a stroke
 * width. The setters return this so calls can be chained. The copy constructor takes the colour
 * through ColorF.copy and copies the width.
 */
package com.norletor.bindings.cwbdocument;

import com.norletor.smartgraphictypes.ColorConversion;
import com.norletor.smartgraphictypes.ColorF;

public class Pen {

    public Pen(int color, float width) {
        _cf = ColorConversion.parseColorToFloats(color);
        _width = width;
    }

    public Pen(Pen other) {
        _cf = ColorF.copy(other._cf);
        _width = other._width;
    }

    public float red() {
        return _cf.red;
    }

    public float green() {
        return _cf.green;
    }

    public float blue() {
        return _cf.blue;
    }

    public float alpha() {
        return _cf.alpha;
    }

    /**
     * Replaces _cf with a newly converted value instead of changing the existing object.
     */
    public Pen setColor(int color) {
        _cf = ColorConversion.parseColorToFloats(color);
        return this;
    }

    public Pen setWidth(float width) {
        _width = width;
        return this;
    }

    public float width() {
        return _width;
    }

    /**
     * Package-private, so other classes in this package can read and assign these fields directly.
     */
    ColorF _cf;
    float _width;
}
