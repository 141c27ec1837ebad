/*
 * Immutable event value pairing a page ID with the record handle of an updated annotation.
 */
package com.norletor.bindings.magicmarker.models

import com.norletor.bindings.cwbdocument.AnnotationRecordHandle
import java.util.UUID

data class RecognizableAnnotationUpdated(
    val pageId: UUID,
    val record: AnnotationRecordHandle,
) : RecognizableAnnotation()
