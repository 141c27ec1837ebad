package com.norletor.bindings.whiteboard;

/**
 * Ways to move the selected annotations in the drawing order; exchanged with native code as is.
 */
public enum ZOrderManipulationOption
{
}
