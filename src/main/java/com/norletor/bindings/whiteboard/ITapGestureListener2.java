package com.norletor.bindings.whiteboard;

/**
 * Registered with the workspace for tap and tap-and-hold gestures; called by native code only.
 */
public interface ITapGestureListener2
{
}
