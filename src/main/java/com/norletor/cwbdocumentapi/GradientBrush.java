/*
 * A two-color gradient brush that converts packed int colors into float channel values once, at
 * construction. Each channel of each color is exposed through its own getter.
 */
package com.norletor.cwbdocumentapi;

import com.norletor.smartgraphictypes.ColorConversion;
import com.norletor.smartgraphictypes.ColorF;

public class GradientBrush implements Brush {
    ColorF _color1;    // r, g, b, a
    ColorF _color2;    // r, g, b, a
    GradientType _gradientType;

    public GradientBrush(int color1,
                         int color2,
                         GradientType gradientType) {
        // Parsing happens once here, so the getters only read the stored float components.
        _color1 = ColorConversion.parseColorToFloats(color1);
        _color2 = ColorConversion.parseColorToFloats(color2);
        _gradientType = gradientType;
    }

    public GradientBrush(GradientBrush other) {
        // Each color goes through ColorF.copy rather than plain assignment. The gradient type is
        // an enum constant, so it is assigned directly.
        _color1 = ColorF.copy(other._color1);
        _color2 = ColorF.copy(other._color2);
        _gradientType = other._gradientType;
    }

    public float color1_Red() {
        return _color1.red;
    }

    public float color1_Green() {
        return _color1.green;
    }

    public float color1_Blue() {
        return _color1.blue;
    }

    public float color1_Alpha() {
        return _color1.alpha;
    }

    public float color2_Red() {
        return _color2.red;
    }

    public float color2_Green() {
        return _color2.green;
    }

    public float color2_Blue() {
        return _color2.blue;
    }

    public float color2_Alpha() {
        return _color2.alpha;
    }

    public GradientType gradientType() {
        return _gradientType;
    }

    @Override
    public Brush makeCopy() {
        return new GradientBrush(this);
    }
}
