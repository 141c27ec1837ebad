/*
 * Immutable event value naming one removed annotation by page and annotation IDs.
 */
package com.norletor.bindings.magicmarker.models

import java.util.UUID

data class RecognizableAnnotationRemoved(
    val pageId: UUID,
    val annotationId: UUID,
) : RecognizableAnnotation()
