package com.norletor.bindings.magicmarker.models

import com.norletor.bindings.cwbdocument.AnnotationRecordHandle
import java.util.UUID

/**
 * An action on one ink record of a page.
 */
abstract class RecognizedInkAction {
    abstract val pageId: UUID
    abstract val record: AnnotationRecordHandle
}
