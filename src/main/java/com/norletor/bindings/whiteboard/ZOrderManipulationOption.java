package com.norletor.bindings.whiteboard;

/**
 * Ways to move the selected annotations in the drawing order.
 */
public enum ZOrderManipulationOption
{
    BringToFront,
    BringForward,
    SendBackward,
    SendToBack
}
