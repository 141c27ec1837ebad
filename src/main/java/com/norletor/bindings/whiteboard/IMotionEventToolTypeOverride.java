package com.norletor.bindings.whiteboard;

/**
 * Gives one stylus pointer another tool type. A pointer id of -1 lets the workspace view bind it to
 * the next stylus that goes down.
 */
public interface IMotionEventToolTypeOverride
{
    int getPointerIdToOverride();
    int getToolTypeForOverriddenPointerId();
}
