@file:JvmName("RecognitionEngineKt")

package com.norletor.bindings.magicmarker

import com.norletor.smartgraphictypes.RectD

private const val hwrTextDelayKey = "handwriting_text_recognition_delay"

private const val TAG: String = "MMRecognitionEngine"

private const val intersectInflateX: Double = 150.0

private const val minIntersectHeight: Double = 20.0

// Grows the rectangle in place by dx horizontally and dy vertically, split evenly on both sides.
internal fun RectD.inflate(dx: Double, dy: Double): RectD {
    // Example: left 0, right 100 with dx 150 becomes left -75, right 175; returning this lets
    // calls chain.
    left -= dx / 2
    right += dx / 2
    top -= dy / 2
    bottom += dy / 2
    return this
}
