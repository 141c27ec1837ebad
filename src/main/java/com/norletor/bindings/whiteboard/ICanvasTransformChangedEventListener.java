package com.norletor.bindings.whiteboard;

/**
 * Registered with the workspace for canvas transform changes; called by native code only.
 */
public interface ICanvasTransformChangedEventListener
{
}
