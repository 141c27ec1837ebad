/*
 * A recognized gesture: its type, its hotspot rectangle, and the UUIDs of the target annotation
 * and the gesture annotation.
 */
package com.norletor.bindings.magicmarker.models

import android.graphics.RectF
import com.norletor.bindings.magicmarker.enums.InkGestureType
import java.util.UUID

data class InkGestureRecognitionData(
    val type: InkGestureType,
    val hotspot: RectF,
    val targetAnnotation: UUID,
    val gestureAnnotation: UUID,
)
