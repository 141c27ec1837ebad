package com.norletor.boardtoolid;

/**
 * The colour a hardware tool asks for. None (0xFF) marks a tool without a preferred colour.
 */
public enum PreferredToolColorIndex {
    Black(0),
    Red(1),
    Green(2),
    Blue(3),
    None(0xFF);

    final int v;

    PreferredToolColorIndex(int v) {
        this.v = v;
    }

    public int getValue() {
        return v;
    }

    /**
     * Unknown values map to None.
     */
    public static PreferredToolColorIndex parseInt(int value) {
        switch (value) {
            case 0:
                return Black;
            case 1:
                return Red;
            case 2:
                return Green;
            case 3:
                return Blue;
        }
        return None;
    }
}
