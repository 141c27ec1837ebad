/*
 * Holds a pen's type, thickness and packed ARGB color. Each constructor also splits the color into
 * four floats from 0 to 1, so callers can read single channels directly. The defaults are opaque
 * black and a thickness of 6.
 */
package com.norletor.enw.whiteboardlite.tools;

import android.graphics.Color;

public class PenProperties {
    public static final int REGULAR_PEN = 0;
    public static final int CALLIGRAPHIC_PEN = 1;

    /**
     * Packed as ARGB: alpha 255 with zero red, green and blue.
     */
    private int _color = 0xff000000;
    private float _red;
    private float _green;
    private float _blue;
    private float _alpha;
    private float _thickness = 6;
    private int _penType;

    public PenProperties() {
        parseColorToFloats(_color);
    }

    public PenProperties(int penType, int color, float thickness) {
        this._penType = penType;
        // A type outside 0..1 becomes REGULAR_PEN, so getPenType returns one of the two constants.
        if (penType < REGULAR_PEN || penType > CALLIGRAPHIC_PEN) {
            this._penType = REGULAR_PEN;
        }

        _color = color;
        _thickness = thickness;
        parseColorToFloats(_color);
    }

    public int getPenType() {
        return _penType;
    }

    public int getColor() {
        return _color;
    }

    public float getRed() {
        return _red;
    }

    public float getGreen() {
        return _green;
    }

    public float getBlue() {
        return _blue;
    }

    public float getAlpha() {
        return _alpha;
    }

    public float getThickness() {
        return _thickness;
    }

    private void parseColorToFloats(int color) {
        // Each channel from 0 to 255 is divided by 255F; for example, 128 gives about 0.502.
        _red = Color.red(color) / 255F;
        _green = Color.green(color) / 255F;
        _blue = Color.blue(color) / 255F;
        _alpha = Color.alpha(color) / 255F;
    }
}
