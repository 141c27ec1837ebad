/*
 * Annotation kinds; native type codes index values(), so the constant order must match them.
 */
package com.norletor.bindings.magicmarker.enums

enum class AnnotationType {
    NONE,
    ARC,
    COLLECTION,
    CURVELINE,
    ELLIPSE,
    GROUP,
    IMAGE,
    LAYEREDPEN,
    LINE,
    PATH,
    PATTERNPEN,
    PEN,
    RECTANGLE,
    SHAPE,
    TABLE,
    TEXT,
    TEXTINSHAPE
}
