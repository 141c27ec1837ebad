package com.myscript.iink;

/**
 * Stand-in for the recognition engine's pen event (part of the Engine stand-in).
 */
public class PointerEvent {
    public PointerEvent down(float x, float y) {
        return this;
    }

    public PointerEvent move(float x, float y) {
        return this;
    }

    public PointerEvent up(float x, float y) {
        return this;
    }
}
