/*
 * Delete-gesture ink action, carrying gesture recognition data beside the page ID and record it
 * overrides from its parent type.
 */
package com.norletor.bindings.magicmarker.models

import com.norletor.bindings.cwbdocument.AnnotationRecordHandle
import java.util.UUID

data class RecognizedInkActionGestureDelete(
    override val pageId: UUID,
    override val record: AnnotationRecordHandle,
    val inkGestureRecognitionData: InkGestureRecognitionData,
) : RecognizedInkAction()
