/*
 * Ink action for conversion to math, adding an image file path string to the page ID and record it
 * overrides.
 */
package com.norletor.bindings.magicmarker.models

import com.norletor.bindings.cwbdocument.AnnotationRecordHandle
import java.util.UUID

data class RecognizedInkActionConvertInkToMath(
    override val pageId: UUID,
    override val record: AnnotationRecordHandle,
    val imageFilePath: String,
) : RecognizedInkAction()
