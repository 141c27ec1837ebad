/*
 * Highlighter colors, each with a numeric code and a color value; parseInt maps a code back to its
 * constant.
 */
package com.norletor.cwbdocumentapi;

import android.graphics.Color;

public enum HighlighterType {
    None(0, Color.BLACK),
    /**
     * Color.parseColor runs once, at enum initialisation. A #rrggbb string yields a fully opaque
     * ARGB int.
     */
    Green(1, Color.parseColor("#00ff00")),
    Yellow(2, Color.parseColor("#ffff00")),
    Pink(3, Color.parseColor("#ff00ff")),
    Cyan(4, Color.parseColor("#00ffff")),
    Blue(5, Color.parseColor("#0000ff")),
    Red(6, Color.parseColor("#ff0000"));

    /**
     * the value of the enum
     */
    final int v;

    /**
     * The color associated with the highlighterType
     */
    final int opaqueColor;

    HighlighterType(int v, int opaqueColor) {
        this.v = v;
        this.opaqueColor = opaqueColor;
    }

    public int getValue() {
        return v;
    }

    /**
     * Codes 0 to 6 map to their constants. Any other value, such as 7 or -1, falls out of the
     * switch and returns None rather than throwing.
     */
    public static HighlighterType parseInt(int value) {
        switch (value) {
            case 0:
                return None;
            case 1:
                return Green;
            case 2:
                return Yellow;
            case 3:
                return Pink;
            case 4:
                return Cyan;
            case 5:
                return Blue;
            case 6:
                return Red;
        }
        return None;
    }

    public int getOpaqueColor() {
        return opaqueColor;
    }
}
