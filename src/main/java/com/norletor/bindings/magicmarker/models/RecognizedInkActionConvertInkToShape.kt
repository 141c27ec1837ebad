/*
 * Ink action for conversion to a shape, carrying an XML string and ink properties beside the
 * overridden page ID and record.
 */
package com.norletor.bindings.magicmarker.models

import com.norletor.bindings.cwbdocument.AnnotationRecordHandle
import java.util.UUID

data class RecognizedInkActionConvertInkToShape(
    override val pageId: UUID,
    override val record: AnnotationRecordHandle,
    val xmlString: String,
    val inkProperties: InkPropertyData,
) : RecognizedInkAction()
