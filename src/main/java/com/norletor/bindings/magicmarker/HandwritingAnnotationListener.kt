package com.norletor.bindings.magicmarker

import com.norletor.bindings.cwbdocument.AnnotationRecordHandle
import java.util.UUID

/**
 * Told of the annotations that recognition inserts into or removes from a page.
 */
interface HandwritingAnnotationListener {
    fun onAnnotationAdded(pageId: UUID, record: AnnotationRecordHandle)

    fun onAnnotationRemoved(pageId: UUID, annotationId: UUID)
}
