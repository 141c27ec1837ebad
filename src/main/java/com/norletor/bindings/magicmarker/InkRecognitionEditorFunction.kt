/*
 * Feeds the strokes of a list of ink annotations into an editor, then reads back recognition data
 * for one recognition type. It is packaged as a function object so it can be handed to code that
 * supplies the editor.
 */
package com.norletor.bindings.magicmarker

import com.myscript.iink.Editor
import com.norletor.bindings.cwbdocument.AnnotationRecordHandle
import com.norletor.bindings.magicmarker.enums.InkRecognitionType
import com.norletor.bindings.magicmarker.internal.addInkStrokes
import com.norletor.bindings.magicmarker.internal.getInkRecognitionData
import com.norletor.bindings.magicmarker.models.InkRecognitionData

internal class InkRecognitionEditorFunction(
    private val recognitionEngine: RecognitionEngine,
    private val inkAnnotations: List<AnnotationRecordHandle>,
    private val recognitionType: InkRecognitionType,
) : Function1<Editor, InkRecognitionData?> {
    override fun invoke(editor: Editor): InkRecognitionData? {
        // All strokes are added before the results are read, so recognition covers every
        // annotation together.
        inkAnnotations.forEach { annotationRecordHandle ->
            editor.addInkStrokes(
                recognitionEngine.cwbInteraction.getInkPoints(annotationRecordHandle)
            )
        }

        return editor.getInkRecognitionData(
            recognitionType,
            recognitionEngine.context
        )
    }
}
