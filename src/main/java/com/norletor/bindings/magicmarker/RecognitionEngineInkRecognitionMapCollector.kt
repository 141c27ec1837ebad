/*
 * Second mapping stage: for each ink action it measures the handwriting view, builds font
 * properties from the ink, asks the engine to recognise that one record and emits a convert action
 * that matches the engine's current recognition type. Each emit call ends in exactly one
 * downstream emit, carrying the unchanged value, a convert action or null. For TEXT it also
 * updates concatenatedText on map.state, which the other stages sharing that state see.
 */
package com.norletor.bindings.magicmarker

import android.util.Log
import com.norletor.bindings.magicmarker.enums.InkRecognitionType
import com.norletor.bindings.magicmarker.models.InkPropertyData
import com.norletor.bindings.magicmarker.models.RecognizableAnnotationClear
import com.norletor.bindings.magicmarker.models.RecognizedInkAction
import com.norletor.bindings.magicmarker.models.RecognizedInkActionConvertInkToMath
import com.norletor.bindings.magicmarker.models.RecognizedInkActionConvertInkToShape
import com.norletor.bindings.magicmarker.models.RecognizedInkActionConvertInkToText
import com.norletor.bindings.magicmarker.models.RecognizedInkActionGestureDelete
import com.norletor.bindings.magicmarker.models.RecognizedInkActionGestureInsertSpace
import com.norletor.bindings.magicmarker.models.RecognizedInkActionGestureInsertText
import com.norletor.bindings.magicmarker.models.RecognizedInkActionInkAdded
import com.norletor.bindings.magicmarker.models.RecognizedInkActionInkRemoved
import com.norletor.bindings.magicmarker.models.thicknessToFontWeight
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow collector that runs ink recognition and turns each ink action into a convert action for the
 * current recognition type.
 */
class RecognitionEngineInkRecognitionMapCollector (

    val downstream: FlowCollector<Any?>,

    val map: RecognitionEngineInkRecognitionMap,

) : FlowCollector<Any?> {

    override suspend fun emit (value: Any?) {
        // The labelled run block lets each branch hand back its result with return@l while still
        // reaching the single downstream emit at the end.
        val transformed = run l@{

            // Clears, removals and gestures need no recognition and are forwarded as they are.
            when (value)
            {
                is RecognizableAnnotationClear -> {
                    return@l value
                }

                is RecognizedInkActionInkRemoved -> {
                    return@l value
                }

                is RecognizedInkActionGestureDelete -> {
                    return@l value
                }

                is RecognizedInkActionGestureInsertSpace -> {
                    return@l value
                }

                is RecognizedInkActionGestureInsertText -> {
                    return@l value
                }
            }
            // The view size is read before timing starts; its width and height are truncated to
            // Int for the recognition call.
            val hwrSize = map.state.engine.hwrViewSize()
            val startTime = System.currentTimeMillis()

            // Every value that reaches this point is cast to RecognizedInkAction, and the smart
            // cast lets the following lines read value.record and value.pageId directly.
            Log.d(
                "MMRecognitionEngine",
                "Start ink recognition on record: ${(value as RecognizedInkAction).record.id}"
            )

            // The same thickness feeds both the font weight and the line thickness, so the two
            // stay consistent.
            val inkThickness = RecognitionEngine.annotationRecordUtil.getInkThickness(value.record)
            val fontWeight = thicknessToFontWeight(inkThickness)
            // Font family and size are fixed. Only weight, colour and thickness come from the ink
            // itself.
            val fontPropertyData = InkPropertyData (
                fontFamily = "Arial",
                fontSize = 72.0,
                fontWeight = fontWeight,
                color = RecognitionEngine.annotationRecordUtil.getAnnotationColor(value.record),
                lineThickness = inkThickness
            )
            // The type is read once, so the recognition call and the branch below agree on it.
            val recognitionType =
                map.state.engine.currentRecognitionType()
            // The list has a single element, so each ink action is recognised on its own.
            val recognitionResult =
                map.state.engine.performInkRecognition(
                    inkAnnotations = listOf(value.record),
                    viewWidth = hwrSize.width().toInt(),
                    viewHeight = hwrSize.height().toInt(),
                    inkProperties = fontPropertyData,
                    type = recognitionType
                )
            // A failed recognition emits null, and no timing is logged for it.
            if (recognitionResult == null) {
                return@l null
            }
            // Elapsed time is in milliseconds and includes the setup since startTime: a start of
            // 1000 and an end of 1250 logs 250 ms.
            val endTime = System.currentTimeMillis()
            val processTime = endTime - startTime

            Log.d(
                "MMRecognitionEngine",
                "Recognition for record: ${value.record.id} took: ${processTime} ms"
            )

            // The when is the last expression of the block, so the action (or null) from the
            // chosen branch becomes the run result.
            when (recognitionType) {

                InkRecognitionType.TEXT -> {
                    val recognizedTextData =
                        map.state.engine.getRecognizedTextData(recognitionResult)
                    if (recognizedTextData == null) {
                        return@l null
                    }

                    // TEXT expects an RecognizedInkActionInkAdded. Appending joins with a space,
                    // so "hello" then "world" gives "hello world". Otherwise the text restarts.
                    if ((value as RecognizedInkActionInkAdded).appendToTextRecord) {
                        map.state.concatenatedText += " ${recognizedTextData.text}"
                    }
                    else {
                        map.state.concatenatedText = recognizedTextData.text
                    }
                    // The action carries only this stroke's text, not concatenatedText, and passes
                    // appendToTextRecord through unchanged so downstream can tell whether to join
                    // the previous text record.
                    RecognizedInkActionConvertInkToText (
                        value.pageId,
                        value.record,
                        fontPropertyData,
                        recognizedTextData.text,
                        recognizedTextData.suggestions,
                        (value as RecognizedInkActionInkAdded).appendToTextRecord
                    )
                }

                // MATH and SHAPE emit null when the result lacks the image path or shape data.
                InkRecognitionType.MATH -> {
                    // Copied to a local so the null check smart-casts it for the constructor
                    // below.
                    val imageFilePath = recognitionResult.imageFilePath
                    if (imageFilePath == null) {
                        return@l null
                    }
                    RecognizedInkActionConvertInkToMath (
                        value.pageId,
                        value.record,
                        imageFilePath
                    )
                }

                InkRecognitionType.SHAPE -> {
                    val smartShapeData = recognitionResult.recognitionData
                    if (smartShapeData == null) {
                        return@l null
                    }
                    RecognizedInkActionConvertInkToShape (
                        value.pageId,
                        value.record,
                        smartShapeData,
                        fontPropertyData
                    )
                }

                else -> {
                    // Any other recognition type yields no action and emits null.
                    null
                }
            }
        }
        // Null results are emitted too, so the downstream collector must accept null.
        downstream.emit(transformed)
    }
}
