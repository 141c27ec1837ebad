/*
 * Shape kinds; the ordinal is passed to native code as the shape type.
 */
package com.norletor.bindings.magicmarker.enums

enum class ShapeAnnotationType {
    RECTANGLE,
    ELLIPSE,
    PATH
}
