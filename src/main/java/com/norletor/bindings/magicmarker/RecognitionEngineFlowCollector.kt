/*
 * Routes each recognized ink action from the recognition flow to the whiteboard interaction object
 * held by the flow's engine. Delete, insert-space and insert-text gestures go to the matching
 * gesture handler, and then the optional gesture listener is told which gesture ran. Conversions
 * to text, shape or math hand the recognized result and the source record to the whiteboard. Text
 * conversion reads and writes the flow's shared lastTextRecordId, so a text result can be appended
 * to the record the previous one produced.
 */
package com.norletor.bindings.magicmarker

import android.util.Log

import com.norletor.bindings.magicmarker.models.RecognizedInkActionConvertInkToMath
import com.norletor.bindings.magicmarker.models.RecognizedInkActionConvertInkToShape
import com.norletor.bindings.magicmarker.models.RecognizedInkActionConvertInkToText
import com.norletor.bindings.magicmarker.models.RecognizedInkActionGestureDelete
import com.norletor.bindings.magicmarker.models.RecognizedInkActionGestureInsertSpace
import com.norletor.bindings.magicmarker.models.RecognizedInkActionGestureInsertText
import com.norletor.bindings.magicmarker.models.TextRecordId

import kotlinx.coroutines.flow.FlowCollector

class RecognitionEngineFlowCollector(private val flow: RecognitionEngineFlow) : FlowCollector<Any?> {
    /**
     * The parameter is typed Any?, so nulls and unrelated types reach this method; the when has no
     * else branch, so they pass without any effect.
     */
    override suspend fun emit(recognizedInkAction: Any?) {
        when (recognizedInkAction) {
            is RecognizedInkActionGestureDelete -> {
                // The hotspot and target annotation come from the gesture recognition data and
                // tell the handler where on the page the gesture applies.
                flow.engine.cwbInteraction.handleDeleteGesture(
                    recognizedInkAction.inkGestureRecognitionData.hotspot,
                    recognizedInkAction.inkGestureRecognitionData.targetAnnotation,
                    recognizedInkAction.pageId,
                    recognizedInkAction.record
                )
                // The listener is called only after the handler returns; when no listener is set,
                // the safe call skips the notification.
                flow.engine.gestureListener?.onInkTextEditGesturePerformed(InkTextEditGestureType.DELETE_TEXT_GESTURE)
            }
            is RecognizedInkActionGestureInsertSpace -> {
                flow.engine.cwbInteraction.handleInsertSpaceGesture(
                    recognizedInkAction.inkGestureRecognitionData.hotspot,
                    recognizedInkAction.inkGestureRecognitionData.targetAnnotation,
                    recognizedInkAction.pageId,
                    recognizedInkAction.record
                )
                flow.engine.gestureListener?.onInkTextEditGesturePerformed(InkTextEditGestureType.INSERT_SPACE_GESTURE)
            }
            is RecognizedInkActionGestureInsertText -> {
                // Unlike the delete and insert-space gestures, insert also passes the ink
                // annotations, the recognized text and the deleteLastTextRecord flag.
                flow.engine.cwbInteraction.handleInsertGesture(
                    recognizedInkAction.inkAnnotations,
                    recognizedInkAction.inkGestureRecognitionData.hotspot,
                    recognizedInkAction.inkGestureRecognitionData.targetAnnotation,
                    recognizedInkAction.pageId,
                    recognizedInkAction.record,
                    recognizedInkAction.recognizedText,
                    recognizedInkAction.deleteLastTextRecord
                )
                flow.engine.gestureListener?.onInkTextEditGesturePerformed(InkTextEditGestureType.INSERT_TEXT_GESTURE)
            }
            is RecognizedInkActionConvertInkToText -> {
                Log.d("MMRecognitionEngine", "Sending Text annotation to whiteboard")
                // The previous record id is passed only when appendToLastTextRecord is set;
                // otherwise null is passed, so this call gets no earlier record to append to.
                val lastTextRecordId: TextRecordId? = if (recognizedInkAction.appendToLastTextRecord) flow.lastTextRecordId.element else null
                // The returned id always replaces the stored one, whether or not this action
                // appended. For example, action A without append stores r1, and a following action
                // B with append passes r1 and then stores whatever id this call returns.
                flow.lastTextRecordId.element = flow.engine.cwbInteraction.applyTextInkRecognition(
                    recognizedInkAction.text,
                    recognizedInkAction.suggestions,
                    listOf(
                        recognizedInkAction.record
                    ),
                    recognizedInkAction.pageId,
                    recognizedInkAction.inkProperties,
                    lastTextRecordId
                )
            }
            is RecognizedInkActionConvertInkToShape -> {
                Log.d("MMRecognitionEngine", "Sending Shape annotation to whiteboard")
                // The shape result arrives as an XML string, and the single source record is
                // wrapped in a one-element list.
                flow.engine.cwbInteraction.applyShapeInkRecognition(
                    recognizedInkAction.xmlString,
                    recognizedInkAction.pageId,
                    recognizedInkAction.inkProperties,
                    listOf(
                        recognizedInkAction.record
                    )
                )
            }
            is RecognizedInkActionConvertInkToMath -> {
                Log.d("MMRecognitionEngine", "Sending Math annotation to whiteboard")
                // The math result is passed as an image file path, and no ink properties are sent,
                // unlike the text and shape paths.
                flow.engine.cwbInteraction.applyMathInkRecognition(
                    recognizedInkAction.imageFilePath,
                    listOf(
                        recognizedInkAction.record
                    ),
                    recognizedInkAction.pageId
                )
            }
        }
    }
}
