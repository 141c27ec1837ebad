/*
 * Bundles a recognized insert-text gesture: the page and record, a list of ink annotation handles,
 * the gesture data, the recognized text, and an optional TextRecordId to delete.
 */
package com.norletor.bindings.magicmarker.models

import com.norletor.bindings.cwbdocument.AnnotationRecordHandle
import java.util.UUID

data class RecognizedInkActionGestureInsertText(
    override val pageId: UUID,
    override val record: AnnotationRecordHandle,
    val inkAnnotations: List<AnnotationRecordHandle>,
    val inkGestureRecognitionData: InkGestureRecognitionData,
    val recognizedText: String,
    // The text record to delete
    val deleteLastTextRecord: TextRecordId?,
) : RecognizedInkAction()
