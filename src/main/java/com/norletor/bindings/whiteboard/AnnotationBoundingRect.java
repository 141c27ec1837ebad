package com.norletor.bindings.whiteboard;

/**
 * Bounds of the annotations of a list, in canvas coordinates.
 */
public class AnnotationBoundingRect
{
    public float left;
    public float top;
    public float right;
    public float bottom;

    public AnnotationBoundingRect(float left, float top, float right, float bottom)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
