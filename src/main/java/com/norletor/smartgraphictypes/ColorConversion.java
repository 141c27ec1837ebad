/*
 * Turns packed ARGB ints into ColorF values, scaling each channel from 0..255 to 0..1.
 */
package com.norletor.smartgraphictypes;

import android.graphics.Color;

/**
 * Converter class for Color to structures, for use by drawing / rendering routines.
 */

public class ColorConversion {

    public static ColorF parseColorToFloats(int color) {
        ColorF colorf = new ColorF();
        // Example: 0x80FF0000 gives red 1.0, green and blue 0, and alpha 128/255 ≈ 0.502.
        colorf.red = (float) Color.red(color) / 255.0f;
        colorf.green = (float) Color.green(color) / 255.0f;
        colorf.blue = (float) Color.blue(color) / 255.0f;
        colorf.alpha = (float) Color.alpha(color) / 255.0f;
        return colorf;
    }

    /**
     * Ignores the color's own alpha and uses alphaByte instead, without clamping it to 0..255.
     */
    public static ColorF parseColorToFloats(int color, int alphaByte) {
        ColorF colorf = new ColorF();
        colorf.red = (float) Color.red(color) / 255.0f;
        colorf.green = (float) Color.green(color) / 255.0f;
        colorf.blue = (float) Color.blue(color) / 255.0f;
        colorf.alpha = (float) alphaByte / 255.0f;
        return colorf;
    }
}
