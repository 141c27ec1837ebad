/*
 * Holds one recognized insert-space gesture: the inherited page UUID and annotation record, plus
 * its InkGestureRecognitionData.
 */
package com.norletor.bindings.magicmarker.models

import com.norletor.bindings.cwbdocument.AnnotationRecordHandle
import java.util.UUID

data class RecognizedInkActionGestureInsertSpace(
    override val pageId: UUID,
    override val record: AnnotationRecordHandle,
    val inkGestureRecognitionData: InkGestureRecognitionData
) : RecognizedInkAction()
