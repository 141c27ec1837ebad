package com.myscript.iink;

/**
 * Stand-in for the recognition engine's pen event (part of the Engine stand-in).
 */
public class PointerEvent {
    public static final int DOWN = 0;
    public static final int MOVE = 1;
    public static final int UP = 2;

    public int eventType;
    public float x;
    public float y;

    public PointerEvent down(float x, float y) {
        return set(DOWN, x, y);
    }

    public PointerEvent move(float x, float y) {
        return set(MOVE, x, y);
    }

    public PointerEvent up(float x, float y) {
        return set(UP, x, y);
    }

    private PointerEvent set(int eventType, float x, float y) {
        this.eventType = eventType;
        this.x = x;
        this.y = y;
        return this;
    }
}
