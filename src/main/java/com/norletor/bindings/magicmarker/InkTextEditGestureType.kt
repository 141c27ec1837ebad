package com.norletor.bindings.magicmarker

/**
 * Gesture kinds reported through InkTextEditGestureListener.onInkTextEditGesturePerformed.
 */
enum class InkTextEditGestureType {
    /**
     * Fired when an "Insert" gesture is recognized.
     */
    INSERT_TEXT_GESTURE,

    /**
     * Fired when an "Insert Space" gesture is recognized.
     */
    INSERT_SPACE_GESTURE,

    /**
     * Fired when a "Delete" gesture is recognized.
     */
    DELETE_TEXT_GESTURE
}
