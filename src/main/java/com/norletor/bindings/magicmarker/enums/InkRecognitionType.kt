/*
 * Selects which export format and image output getInkRecognitionData produces.
 */
package com.norletor.bindings.magicmarker.enums

enum class InkRecognitionType {
    TEXT,
    MATH,
    SHAPE,
    DRAWING
}
