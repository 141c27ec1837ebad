/*
 * A RecognizableAnnotation variant that pairs a page UUID with the added annotation's record
 * handle.
 */
package com.norletor.bindings.magicmarker.models

import com.norletor.bindings.cwbdocument.AnnotationRecordHandle
import java.util.UUID

data class RecognizableAnnotationAdded(val pageId: UUID, val record: AnnotationRecordHandle) :
    RecognizableAnnotation()
