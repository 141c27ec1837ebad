/*
 * Reports an ink annotation record removed from a page, carrying only the two inherited fields.
 */
package com.norletor.bindings.magicmarker.models

import com.norletor.bindings.cwbdocument.AnnotationRecordHandle
import java.util.UUID

data class RecognizedInkActionInkRemoved(
    override val pageId: UUID,
    override val record: AnnotationRecordHandle
) : RecognizedInkAction()
