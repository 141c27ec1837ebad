package com.norletor.bindings.whiteboard;

import android.graphics.RectF;

/**
 * Bounds of the annotations of a list, in canvas coordinates; made by native code.
 */
public class AnnotationBoundingRect extends RectF
{
}
