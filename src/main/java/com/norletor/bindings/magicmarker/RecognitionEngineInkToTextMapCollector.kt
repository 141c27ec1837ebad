/*
 * Keeps the list of ink entries on map.state in step with a stream of annotation events, and
 * forwards one result per event downstream. Each emit works inside a labelled run block whose
 * branches return early, so every path ends at the single downstream.emit. A clear drops the list,
 * a removal prunes it, an update swaps an entry in place, and an added ink is appended with a flag
 * saying whether it joins the last text record. The list lives on the shared state, so what one
 * event leaves behind decides how the next added ink is grouped.
 */
package com.norletor.bindings.magicmarker

import android.util.Log
import com.norletor.bindings.magicmarker.models.RecognizableAnnotation
import com.norletor.bindings.magicmarker.models.RecognizableAnnotationAdded
import com.norletor.bindings.magicmarker.models.RecognizableAnnotationClear
import com.norletor.bindings.magicmarker.models.RecognizableAnnotationRemoved
import com.norletor.bindings.magicmarker.models.RecognizableAnnotationUpdated
import com.norletor.bindings.magicmarker.models.RecognizedInkActionInkAdded
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow collector that keeps the ink-to-text list on map.state in step with each annotation event
 * before passing a result downstream. A null it emits means the event yields nothing for the next
 * stage.
 */
class RecognitionEngineInkToTextMapCollector (

    val downstream: FlowCollector<RecognizableAnnotation?>,

    val map: RecognitionEngineInkToTextMap,

) : FlowCollector<RecognizableAnnotation?> {

    override suspend fun emit (value: RecognizableAnnotation?) {
        // The label l lets each branch hand back its result with return@l instead of returning
        // from emit, which would skip the downstream call.
        val transformed = run l@{

            when (value) {

                is RecognizableAnnotationClear -> {
                    // The list is set to null, not emptied, and the next other event recreates it
                    // empty, so right after a clear an added ink is checked only against
                    // lastProcessedWordRect.
                    map.state.inkToTextAnnotations = null
                    value
                }

                else -> {

                    if (map.state.inkToTextAnnotations == null) {
                        map.state.inkToTextAnnotations = ArrayList()
                    }
                    // The non-null assertion holds because the lines just above create the list
                    // when it is missing.
                    val textAnnotations = map.state.inkToTextAnnotations!!

                    if (value is RecognizableAnnotationRemoved) {

                        Log.d(
                            "MMRecognitionEngine",
                            "Removing annotation: ${value.annotationId}"
                        )

                        textAnnotations.removeIf (RecognizableAnnotationRemovedPredicate<RecognizedInkActionInkAdded> (value))
                        // Null goes downstream whether or not any entry matched.
                        return@l null
                    }

                    if (value is RecognizableAnnotationUpdated) {

                        Log.d("MMRecognitionEngine", "Updating annotation: ${value.record.id}")
                        val foundIndex =
                            textAnnotations.indexOfFirst { it.record.id == value.record.id }

                        if (foundIndex >= 0) {

                            val oldValue = textAnnotations[foundIndex]

                            // The old append flag is kept, so an update never changes whether the
                            // ink joins the previous text record; the page and record come from
                            // the event.
                            textAnnotations[foundIndex] = RecognizedInkActionInkAdded(
                                value.pageId, value.record, oldValue.appendToTextRecord
                            )

                            Log.d(
                                "MMRecognitionEngine",
                                "Annotation updated: ${value.record.id} - append: ${textAnnotations[foundIndex].appendToTextRecord}"
                            )
                        } else {
                            Log.d("MMRecognitionEngine", "Annotation updated not found")
                        }

                        return@l value
                    }

                    // Any other event type passes through unchanged, though the list has already
                    // been created.
                    if (value !is RecognizableAnnotationAdded) {
                        return@l value
                    }

                    Log.d("MMRecognitionEngine", "Adding annotation: ${value.record.id}")

                    // The new ink is added first with append false, then removed again through
                    // RecognizableAnnotationAddedPredicate. If it matches nothing, null is emitted
                    // and that provisional entry stays in the list.
                    textAnnotations.add(
                        RecognizedInkActionInkAdded (
                            value.pageId, value.record, false
                        )
                    )

                    // Starts false, so an ink opens a new text record unless one of the
                    // intersection checks below sets it.
                    val appendToTextRecord = Ref.BooleanRef().apply { element = false }

                    val zoom = map.state.engine.cwbInteraction.getZoom().toDouble()
                    if (!textAnnotations.removeIf (RecognizableAnnotationAddedPredicate<RecognizedInkActionInkAdded>(value))) {
                        return@l null
                    }

                    // The ink joins the last text record when its inflated bounds touch the previous ink or word
                    if (textAnnotations.isNotEmpty()) {

                        // Both boxes are inflated with the same current zoom before the test, and
                        // last() is the final entry left after the removeIf.
                        val lastAnnotationBounds = map.state.engine.inflateForIntersection(RecognitionEngine.annotationRecordUtil.getInkBounds(textAnnotations.last().record), zoom)
                        val currentAnnotationBounds = map.state.engine.inflateForIntersection(RecognitionEngine.annotationRecordUtil.getInkBounds(value.record), zoom)

                        if (lastAnnotationBounds.intersect(currentAnnotationBounds)) {
                            appendToTextRecord.element = true
                        }
                    } else if (map.state.lastProcessedWordRect != null) {
                        // With no entries left, only the new ink is inflated and tested against
                        // the stored rect of the last processed word.
                        val inflatedProcessedRect = map.state.engine.inflateForIntersection(RecognitionEngine.annotationRecordUtil.getInkBounds(value.record), zoom)

                        if (inflatedProcessedRect.intersect(map.state.lastProcessedWordRect!!)) {
                            appendToTextRecord.element = true
                        }
                    }

                    if (appendToTextRecord.element) {

                        Log.d(
                            "MMRecognitionEngine",
                            "Append ink ${value.record.id} to last text record"
                        )
                    }
                    else {

                        Log.d(
                            "MMRecognitionEngine",
                            "Create new text record for ink: ${value.record.id}"
                        )
                    }

                    // Appended at the end, this entry becomes last() for the next added ink: if
                    // ink A is stored and ink B's inflated box meets A's, B is stored with true.
                    textAnnotations.add(
                        RecognizedInkActionInkAdded (
                            value.pageId,
                            value.record,
                            appendToTextRecord.element
                        )
                    )

                    value
                }
            }
        }
        downstream.emit(transformed)
    }
}
