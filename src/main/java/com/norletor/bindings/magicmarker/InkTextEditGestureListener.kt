package com.norletor.bindings.magicmarker

/**
 * Implemented to be told which ink text edit gesture was recognized.
 */
interface InkTextEditGestureListener {
    /**
     * Receive a callback when an ink text edit gesture is performed.
     * @param type The type of gesture that was performed
     */
    fun onInkTextEditGesturePerformed(type: InkTextEditGestureType)
}
