package com.norletor.smartgraphictypes;

/**
 * A struct to contain RGBA color information as a floating point number
 * (or "F"loat) and be stored as a "3 or 4 tuple".
 * Useful for rendering the same color to many points.
 */
public class ColorF {
    public float red;
    public float green;
    public float blue;
    public float alpha;

    /** Empty constructor */
    public ColorF() { }

    public void copyFrom(final ColorF other) {
        // A null source leaves this colour unchanged.
        if (null != other) {
            red = other.red;
            green = other.green;
            blue = other.blue;
            alpha = other.alpha;
        }
    }

    /**
     * copy(null) returns a colour with all four channels 0.
     */
    public static ColorF copy(final ColorF other) {
        final ColorF copy = new ColorF();
        copy.copyFrom(other);
        return copy;
    }
}
