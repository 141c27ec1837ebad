/*
 * Checks for empty input, then runs handwriting recognition over ink annotations. It builds an
 * InkRecognitionEditorFunction and passes it to hwr.withEditor, together with the view size,
 * metrics and ink styling, and returns that call's result.
 */
package com.norletor.bindings.magicmarker

import com.norletor.bindings.cwbdocument.AnnotationRecordHandle
import com.norletor.bindings.magicmarker.enums.InkRecognitionType
import com.norletor.bindings.magicmarker.models.InkPropertyData
import com.norletor.bindings.magicmarker.models.InkRecognitionData

/**
 * Recognizes the given ink annotations; returns null when there is nothing to recognize or HWR must fail.
 */
internal suspend fun RecognitionEngine.runInkRecognition(
    inkAnnotations: List<AnnotationRecordHandle>,
    recognitionType: InkRecognitionType,
    renderViewWidth: Int,
    renderViewHeight: Int,
    inkPropertyData: InkPropertyData,
): InkRecognitionData? {
    // Returning here skips building the editor function entirely, since an empty list has no
    // strokes to recognize.
    if (shouldHWRFail() || inkAnnotations.isEmpty()) {
        return null
    }

    val recognitionEditorFunction = InkRecognitionEditorFunction(
        recognitionEngine = this,
        inkAnnotations = inkAnnotations,
        recognitionType = recognitionType
    )

    // fontSize goes through toInt(), which drops any fraction, so 12.7 becomes 12.
    return hwr.withEditor(
        type = recognitionType,
        metrics = metrics,
        viewWidth = renderViewWidth,
        viewHeight = renderViewHeight,
        fontFamily = inkPropertyData.fontFamily,
        fontSize = inkPropertyData.fontSize.toInt(),
        inkColor = inkPropertyData.color,
        block = recognitionEditorFunction
    )
}
