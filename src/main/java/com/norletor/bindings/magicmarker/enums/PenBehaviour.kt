/*
 * Pen behaviours; native codes index values(), so the constant order must match them.
 */
package com.norletor.bindings.magicmarker.enums

enum class PenBehaviour {
    REGULAR,
    TEXT_RECOGNITION,
    SHAPE_RECOGNITION,
    EQUATION_RECOGNITION
}
