/*
 * Turns a flow of annotation changes into recognition actions, one item per call, emitting into a
 * FlowCollector. Removal, clear and pen-in-use events pass straight through. Added or updated ink
 * first emits a suspend action, then runs gesture recognition and emits the action for an
 * insert-text, delete or insert-space gesture. Pending ink entries, concatenated text, the last
 * word rectangle and the last text record id sit in Ref holders shared with the caller, so every
 * call works on the same state.
 */
package com.norletor.bindings.magicmarker

import android.util.Log
import com.norletor.bindings.magicmarker.enums.InkGestureType
import com.norletor.bindings.magicmarker.models.RecognizableAnnotation
import com.norletor.bindings.magicmarker.models.RecognizableAnnotationAdded
import com.norletor.bindings.magicmarker.models.RecognizableAnnotationClear
import com.norletor.bindings.magicmarker.models.RecognizableAnnotationHWRPenInUse
import com.norletor.bindings.magicmarker.models.RecognizableAnnotationRemoved
import com.norletor.bindings.magicmarker.models.RecognizableAnnotationUpdated
import com.norletor.bindings.magicmarker.models.RecognizedInkActionGestureDelete
import com.norletor.bindings.magicmarker.models.RecognizedInkActionGestureInsertSpace
import com.norletor.bindings.magicmarker.models.RecognizedInkActionGestureInsertText
import com.norletor.bindings.magicmarker.models.RecognizedInkActionInkAdded
import com.norletor.bindings.magicmarker.models.RecognizedInkActionResume
import com.norletor.bindings.magicmarker.models.RecognizedInkActionSuspend
import com.norletor.bindings.magicmarker.models.TextRecordId
import com.norletor.smartgraphictypes.RectD
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * Covers the local list in invoke that shadows the field of the same name, and the nested lambda
 * parameters named it that shadow the incoming annotation.
 */
@Suppress("NAME_SHADOWING")
private class RecognitionEngineInkFlowTransform(
    private val engine: RecognitionEngine,
    private val inkToTextAnnotations: Ref.ObjectRef<ArrayList<RecognizedInkActionInkAdded>?>,
    private val concatenatedText: Ref.ObjectRef<String>,
    private val lastProcessedWordRect: Ref.ObjectRef<RectD?>,
    private val lastTextRecordId: Ref.ObjectRef<TextRecordId?>,
) {

    /**
     * Emits between one and three items per call, for example suspend, delete and resume for a
     * delete gesture.
     */
    suspend operator fun invoke(
        collector: FlowCollector<Any>,
        it: RecognizableAnnotation,
    ) {
        // When the holder is set this is the shared list itself, so removeIf below changes the
        // caller's state; when it is null this is a fresh list that is not stored back.
        val inkToTextAnnotations = inkToTextAnnotations.element ?: arrayListOf()

        when (it) {
            is RecognizableAnnotationRemoved -> collector.emit(it)

            is RecognizableAnnotationClear -> {
                this.inkToTextAnnotations.element = null
                collector.emit(it)
            }
            is RecognizableAnnotationHWRPenInUse -> collector.emit(it)
            is RecognizableAnnotationAdded, is RecognizableAnnotationUpdated -> {
                collector.emit(RecognizedInkActionSuspend)

                // The else branch can only see an updated event, because the enclosing branch
                // admits just added and updated events.
                val (pageId, record) = if (it is RecognizableAnnotationAdded) it.pageId to it.record
                else (it as RecognizableAnnotationUpdated).let { it.pageId to it.record }

                engine.cwbInteraction.clearInkRecognitionProperty(record.id, pageId)
                val gesture = engine.cwbInteraction.performInkGestureRecognition(
                    pageId,
                    record
                ) { inkData ->
                    val gestureViewSize = engine.hwrViewSize()
                    // The callback recognizes the ink at the handwriting view size and returns the
                    // suggestions of the recognized text, or null when recognition or its text
                    // data is missing.
                    engine.performInkRecognition(
                        inkData,
                        gestureViewSize.width().toInt(), gestureViewSize.height().toInt()
                    )
                        ?.let(engine::getRecognizedTextData)?.suggestions
                }
                // With no gesture, the original annotation is forwarded after the suspend and the
                // call ends.
                if (gesture == null) {
                    collector.emit(it)
                    return
                }

                when (gesture.type) {
                    InkGestureType.INSERT_TEXT -> {
                        // Inside the lambda it is a pending entry; the flag comes from the newest
                        // entry that is not the gesture annotation, and is false when no such
                        // entry exists.
                        val lastIncompleteRecord = inkToTextAnnotations.lastOrNull { it.record.id != gesture.gestureAnnotation }?.appendToTextRecord ?: false

                        val completeRecord = inkToTextAnnotations.map { it.record }

                        // get text of the gesture
                        val gestureViewSize = engine.hwrViewSize()
                        val completeRecordInk = engine.flatten(
                            completeRecord, gesture.gestureAnnotation)

                        // A null result forwards the original annotation and ends the call with
                        // shared state untouched.
                        val completeGestureRecognization = engine.performInkRecognition(
                            completeRecordInk,
                            gestureViewSize.width().toInt(), gestureViewSize.height().toInt()
                            )
                            ?: run {
                                collector.emit(it)
                                return
                            }

                            val data = engine.getRecognizedTextData(completeGestureRecognization)?.text
                            Log.d("MMRecognitionEngine", "Insert ink gesture with text: $data. Append text record: $lastIncompleteRecord")
                            if (data == null) {
                                collector.emit(it)
                                return
                            }

                            // When appending, with concatenated text "hello" and recognized
                            // "world", the text becomes "hello world" and the previous text record
                            // id is reused; otherwise the recognized text stands alone with a null
                            // id.
                            val recordId = if (lastIncompleteRecord) lastTextRecordId.element else null
                            val text = if (lastIncompleteRecord) "${concatenatedText.element} $data" else data

                            // Shared state is reset before the emit, so the next insert-text
                            // gesture starts a new text run.
                            concatenatedText.element = ""
                            lastProcessedWordRect.element = null
                            lastTextRecordId.element = null
                            this.inkToTextAnnotations.element = null
                            collector.emit(RecognizedInkActionGestureInsertText(pageId, record, completeRecord, gesture, text, recordId))
                        }

                    InkGestureType.DELETE -> {
                        Log.d("MMRecognitionEngine", "Detected gesture delete text")

                        // Drops the gesture record's own pending entry, then emits the gesture
                        // followed by a resume for the same record.
                        inkToTextAnnotations.removeIf { it.record.id == record.id }
                        collector.emit(RecognizedInkActionGestureDelete(pageId, record, gesture))
                        collector.emit(RecognizedInkActionResume(pageId, record))
                    }

                    InkGestureType.INSERT_SPACE -> {
                        Log.d("MMRecognitionEngine", "Detected gesture insert space")

                        inkToTextAnnotations.removeIf { it.record.id == record.id }
                        collector.emit(RecognizedInkActionGestureInsertSpace(pageId, record, gesture))
                        collector.emit(RecognizedInkActionResume(pageId, record))
                    }
                    else -> Unit
                }
            }
        }
    }
}
