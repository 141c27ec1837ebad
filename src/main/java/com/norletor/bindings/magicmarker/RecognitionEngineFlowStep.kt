/*
 * Handles one incoming action from the recognition pipeline and decides what reaches the collector
 * and when. Suspend and pen-in-use signals end the step at once, while clear and insert-text
 * actions are passed straight through. Other actions drain the flow's shared inkToTextAnnotations
 * list in two phases. First, every item but the newest is emitted at once, and the bounds of each
 * one are recorded in lastProcessedWordRect. Then, after a wait for ink changes, that rect is
 * cleared, the rest is emitted, and a fixed pause ends the step.
 */
package com.norletor.bindings.magicmarker

import android.util.Log

import com.norletor.bindings.magicmarker.models.RecognizableAnnotationAdded
import com.norletor.bindings.magicmarker.models.RecognizableAnnotationClear
import com.norletor.bindings.magicmarker.models.RecognizableAnnotationHWRPenInUse
import com.norletor.bindings.magicmarker.models.RecognizableAnnotationRemoved
import com.norletor.bindings.magicmarker.models.RecognizableAnnotationUpdated
import com.norletor.bindings.magicmarker.models.RecognizedInkAction
import com.norletor.bindings.magicmarker.models.RecognizedInkActionGestureDelete
import com.norletor.bindings.magicmarker.models.RecognizedInkActionGestureInsertSpace
import com.norletor.bindings.magicmarker.models.RecognizedInkActionGestureInsertText
import com.norletor.bindings.magicmarker.models.RecognizedInkActionInkAdded
import com.norletor.bindings.magicmarker.models.RecognizedInkActionInkRemoved
import com.norletor.bindings.magicmarker.models.RecognizedInkActionResume
import com.norletor.bindings.magicmarker.models.RecognizedInkActionSuspend

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

class RecognitionEngineFlowStep(private val flow: RecognitionEngineFlow) {

    /**
     * The operator form lets a step be called like a function with the collector that should
     * receive emitted items.
     */
    suspend operator fun invoke(collector: FlowCollector<Any?>, recognizedInkAction: Any) {
        when (recognizedInkAction) {
            is RecognizedInkActionSuspend -> {
                Log.d("MMRecognitionEngine", "Received suspend action")
                return
            }
            is RecognizableAnnotationHWRPenInUse -> {
                return
            }
            is RecognizableAnnotationClear,
            is RecognizedInkActionGestureInsertText -> {
                collector.emit(recognizedInkAction)
                return
            }
            is RecognizedInkAction -> when (recognizedInkAction) {
                is RecognizedInkActionGestureDelete, is RecognizedInkActionGestureInsertSpace -> {
                    // Delete and insert-space gestures are emitted and then fall through to the
                    // draining below; any other RecognizedInkAction subtype skips this emit but
                    // still drains.
                    collector.emit(recognizedInkAction)
                }
            }
        }

        // An update skips the first phase, so every pending item waits for the delay below.
        if (recognizedInkAction !is RecognizableAnnotationUpdated) {
            // Zoom is read once per step and used to inflate the bounds of each emitted word.
            val zoom = flow.engine.cwbInteraction.getZoom().toDouble()
            // Emit all pending ink but the most recent, remembering the bounds of each emitted word
            while (flow.inkToTextAnnotations.element?.size ?: 0 > 1) {
                // The elvis break ends the loop if the list is null.
                val annotation = flow.inkToTextAnnotations.element?.removeAt(0) ?: break
                Log.d(
                    "MMRecognitionEngine",
                    "Emit for recognition (removed from list)." + " " + annotation.record.id
                )
                // Overwritten on each pass, so it ends up holding the bounds of the last item
                // emitted here. With pending a, b and c, a and b are emitted, the rect holds b's
                // inflated bounds, and c stays queued.
                flow.lastProcessedWordRect.element = flow.engine.inflateForIntersection(
                    RecognitionEngine.annotationRecordUtil.getInkBounds(annotation.record), zoom
                )
                collector.emit(annotation)
            }
        }

        // Only ink and annotation changes and resume wait the hwrTextDelay milliseconds before the
        // final drain; gestures and other actions drain at once.
        if ((recognizedInkAction is RecognizedInkActionInkAdded) || (recognizedInkAction is RecognizableAnnotationUpdated) || (recognizedInkAction is RecognizableAnnotationAdded) || (recognizedInkAction is RecognizableAnnotationRemoved) || (recognizedInkAction is RecognizedInkActionInkRemoved) || (recognizedInkAction is RecognizedInkActionResume)) {
            Log.d("MMRecognitionEngine", "Reset delay")
            delay(flow.engine.hwrTextDelay.toLong())
        }

        // Cleared before the final drain, so no word rect is left set once every item has been
        // emitted.
        flow.lastProcessedWordRect.element = null
        // This loop empties the whole list, including the newest item that the first phase kept
        // back.
        while (flow.inkToTextAnnotations.element?.isNotEmpty() ?: false) {
            val annotation = flow.inkToTextAnnotations.element?.removeAt(0) ?: break
            collector.emit(annotation)
        }
        // Every step that reaches this point ends with a fixed one-second pause.
        delay(1000)
    }
}
