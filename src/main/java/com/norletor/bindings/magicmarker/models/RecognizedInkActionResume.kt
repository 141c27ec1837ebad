/*
 * Resume action for a page and annotation record, carrying only the two inherited fields.
 */
package com.norletor.bindings.magicmarker.models

import com.norletor.bindings.cwbdocument.AnnotationRecordHandle
import java.util.UUID

data class RecognizedInkActionResume(
    override val pageId: UUID,
    override val record: AnnotationRecordHandle
) : RecognizedInkAction()
