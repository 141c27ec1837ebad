/*
 * Ink action for conversion to text, carrying the recognized text, a suggestion list, ink
 * properties and a flag for appending to the last text record.
 */
package com.norletor.bindings.magicmarker.models

import com.norletor.bindings.cwbdocument.AnnotationRecordHandle
import java.util.UUID

data class RecognizedInkActionConvertInkToText(
    override val pageId: UUID,
    override val record: AnnotationRecordHandle,
    val inkProperties: InkPropertyData,
    val text: String,
    val suggestions: List<String>,
    val appendToLastTextRecord: Boolean,
) : RecognizedInkAction()
