/*
 * Reports an ink record added on a page; appendToTextRecord is false unless the caller sets it.
 */
package com.norletor.bindings.magicmarker.models

import com.norletor.bindings.cwbdocument.AnnotationRecordHandle
import java.util.UUID

data class RecognizedInkActionInkAdded(
    override val pageId: UUID,
    override val record: AnnotationRecordHandle,
    val appendToTextRecord: Boolean = false
) : RecognizedInkAction()
