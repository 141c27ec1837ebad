/*
 * Kinds of ink editing gesture: insert text, insert space, delete.
 */
package com.norletor.bindings.magicmarker.enums

enum class InkGestureType {
    INSERT_TEXT,
    INSERT_SPACE,
    DELETE
}
