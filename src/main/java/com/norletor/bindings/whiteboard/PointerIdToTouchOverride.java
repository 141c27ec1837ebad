/*
 * Holds one pointer id, set once at construction, and always answers with MotionEvent's finger
 * tool type, so both getters return fixed values for the object's life.
 */
package com.norletor.bindings.whiteboard;

import android.view.MotionEvent;

/**
 * Makes the given stylus pointer write as a finger touch.
 */
public class PointerIdToTouchOverride implements IMotionEventToolTypeOverride
{
    private final int _pointerId;

    public PointerIdToTouchOverride(int pointerId)
    {
        _pointerId = pointerId;
    }

    @Override
    public int getPointerIdToOverride()
    {
        return _pointerId;
    }

    @Override
    public int getToolTypeForOverriddenPointerId()
    {
        return MotionEvent.TOOL_TYPE_FINGER;
    }
}
