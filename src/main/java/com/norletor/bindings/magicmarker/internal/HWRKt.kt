/*
 * Replays stored ink into a handwriting recognition editor and exports what it recognizes. Call
 * addInkStrokes first to send flat x,y arrays as pen events, then getInkRecognitionData to convert
 * the content and export it in the format the recognition type selects. For math and drawings it
 * also writes a PNG rendering to app storage.
 */
@file:JvmName("HWRKt")
@file:JvmMultifileClass

package com.norletor.bindings.magicmarker.internal

import android.content.Context
import com.myscript.iink.Editor
import com.myscript.iink.MimeType
import com.myscript.iink.PointerEvent
import com.norletor.bindings.magicmarker.enums.InkRecognitionType
import com.norletor.bindings.magicmarker.enums.RecognitionDataType
import com.norletor.bindings.magicmarker.models.InkRecognitionData
import com.norletor.bindings.magicmarker.myscript.iink.uireferenceimplementation.ImageDrawer
import com.norletor.bindings.magicmarker.myscript.iink.uireferenceimplementation.ImageLoader
import java.io.File
import java.util.Vector

private const val TAG = "HWR"

/**
 * Each stroke alternates x and y, so [1,2,3,4] becomes down(1,2), move(3,4), up(3,4); all strokes
 * are sent as one batch.
 */
fun Editor.addInkStrokes(inkStrokes: Vector<DoubleArray>) {
    val strokes = ArrayList<PointerEvent>()
    // These are kept across strokes, so an empty stroke's up event reuses the previous point, or
    // (0,0) for the first stroke.
    var lastX = 0.0
    var lastY = 0.0
    for (stroke in inkStrokes) {
        var isDrawing = false
        var isStarting = true
        for (value in stroke) {
            // This is true when value is a y, which pairs with the x held in lastX.
            if (isDrawing) {
                if (isStarting) {
                    val penDown = PointerEvent().down(lastX.toFloat(), value.toFloat())
                    strokes.add(penDown)
                    isStarting = false
                } else {
                    val penMove = PointerEvent().move(lastX.toFloat(), value.toFloat())
                    strokes.add(penMove)
                }
                isDrawing = false
                lastY = value
            } else {
                isDrawing = true
                lastX = value
            }
        }
        val penUp = PointerEvent().up(lastX.toFloat(), lastY.toFloat())
        strokes.add(penUp)
    }
    pointerEvents(strokes.toTypedArray(), false)
}

fun Editor.getInkRecognitionData(type: InkRecognitionType, context: Context): InkRecognitionData {
    // Converting and waiting for idle happen before export and outside the try, so their failures
    // reach the caller.
    convert(null, getSupportedTargetConversionStates(null)[0])
    waitForIdle()
    return try {
        when (type) {
            InkRecognitionType.MATH -> {
                val mathData = InkRecognitionData(
                    File(context.filesDir, "math.png").absolutePath,
                    export_(null, MimeType.MATHML),
                    RecognitionDataType.MATHML
                )
                val imageDrawer = ImageDrawer()
                imageDrawer.setImageLoader(ImageLoader(this))
                // The image goes to a fixed path, so each math export replaces the last one.
                export_(null, mathData.imageFilePath, MimeType.PNG, imageDrawer)
                mathData
            }
            InkRecognitionType.SHAPE -> InkRecognitionData(
                null,
                export_(null, MimeType.SVG),
                RecognitionDataType.SVG
            )
            InkRecognitionType.DRAWING -> {
                val drawingData = InkRecognitionData(
                    File(context.filesDir, "drawing.png").absolutePath,
                    export_(null, MimeType.JIIX),
                    RecognitionDataType.JIIX
                )
                val imageDrawer = ImageDrawer()
                imageDrawer.setImageLoader(ImageLoader(this))
                export_(null, drawingData.imageFilePath, MimeType.PNG, imageDrawer)
                drawingData
            }
            else -> InkRecognitionData(
                null,
                export_(null, MimeType.JIIX),
                RecognitionDataType.JIIX
            )
        }
    } catch (e: Exception) {
        // Any export failure yields empty default data instead of throwing.
        e.printStackTrace()
        InkRecognitionData()
    }
}
