package com.norletor.boardtoolid;

/**
 * The board's extended tool type of a contact. None (-1) marks a contact that carries no
 * hardware tool, as on plain Android.
 */
public enum ToolType {
    None(-1),
    Finger(1),
    Pen(2),
    Eraser(3);

    final int v;

    ToolType(int v) {
        this.v = v;
    }

    public int getValue() {
        return v;
    }

    /**
     * Unknown values map to None.
     */
    public static ToolType parseInt(int value) {
        switch (value) {
            case 1:
                return Finger;
            case 2:
                return Pen;
            case 3:
                return Eraser;
        }
        return None;
    }
}
