/*
 * Turns recognized handwriting on a whiteboard page into text, shape, image and editing actions.
 * The public suspend methods switch to cwbDispatcher and then call the private helpers, which read
 * the document gateway, workspace and text editor through getters evaluated on every access. Each
 * recognition result is applied in the same order: build the new record, give it the last ink's
 * z-index, remove the ink undoably, then insert the record, and the listener is told about each
 * removal and insertion. Recognition suggestions for text records are kept in a concurrent map
 * that the editing paths and the modification check keep current. Gesture detection finds which
 * text record a stroke touches and returns a hotspot, and the handle…Gesture methods then edit
 * that record.
 */
package com.norletor.bindings.magicmarker.internal

import android.graphics.BitmapFactory
import android.graphics.PointF
import android.graphics.RectF
import android.util.Log
import android.view.KeyEvent

import com.norletor.bindings.cwbdocument.AnnotationRecordHandle
import com.norletor.bindings.magicmarker.HandwritingAnnotationListener
import com.norletor.bindings.magicmarker.ImageLoader
import com.norletor.bindings.magicmarker.enums.InkGestureType
import com.norletor.bindings.magicmarker.enums.PenBehaviour
import com.norletor.bindings.magicmarker.enums.ShapeAnnotationType
import com.norletor.bindings.magicmarker.models.AutoGroupData
import com.norletor.bindings.magicmarker.models.DoublePoint
import com.norletor.bindings.magicmarker.models.InkGestureRecognitionData
import com.norletor.bindings.magicmarker.models.InkPropertyData
import com.norletor.bindings.magicmarker.models.TextRecordId
import com.norletor.smartgraphictypes.RSTTransform
import com.norletor.smartgraphictypes.RectD
import com.norletor.bindings.whiteboard.IAnnotationList
import com.norletor.bindings.whiteboard.IToolUseEventListener
import com.norletor.bindings.whiteboard.IWhiteboard
import com.norletor.bindings.whiteboard.IWorkspace
import com.norletor.bindings.whiteboard.TextEditorCoordinateSpace
import com.norletor.bindings.whiteboard.document.IDocumentGateway

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.UUID
import java.util.Vector
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Handles interactions with the CWB whiteboard for handwriting recognition.
 */
class CWBInteractionHandler(
    private val whiteboard: IWhiteboard?,
    private val imageLoader: ImageLoader?,
    private val listener: HandwritingAnnotationListener?,
    private val cwbDispatcher: CoroutineDispatcher,
    private val hwrPenInUseCallback: () -> Unit
) {
    private val annotationRecordUtil = AnnotationRecordUtil()
    /**
     * Suggestions keyed by a text record's initialAnnotationId string. It is read by the
     * non-suspend methods from the caller's thread and written on cwbDispatcher, so it is a
     * concurrent map.
     */
    private val textAnnotationsSuggestions = ConcurrentHashMap<String, List<String>>()

    /**
     * Evaluated again on every access, so it follows the whiteboard's current document and is null
     * when the whiteboard or its document is null.
     */
    private val documentGateway: IDocumentGateway? get() = whiteboard?.document?.getDocumentGateway(2)
    private val workspace: IWorkspace? get() = whiteboard?.workspace
    /**
     * Blocks on the workspace future each time it is read and yields null when there is no
     * workspace.
     */
    private val currentPageId get() = workspace?.currentPageId?.get()

    /**
     * Read once at construction. Each field falls back to a constant when the whiteboard, its
     * settings or that value is missing. onToolChange restores these values when the HWR pen is
     * put down.
     */
    private val defaultAutoGroupSettings = whiteboard?.settings?.autoGroupSettings.let {
        AutoGroupData(
            it?.autoGroupExpiryTime ?: 800L,
            it?.autoGroupMinDistanceCoefHorizontal ?: 0.8f,
            it?.autoGroupMinDistanceCoefVertical ?: 0.9f,
            it?.autoGroupMinRadius ?: 15f
        )
    }

    /**
     * Registers the tool use listener to detect when the HWR pen is in use.
     */
    fun onWorkspaceReady() {
        // Nothing is registered while the workspace is null, so this must run once the workspace
        // exists.
        workspace?.setToolUseEventListener(object : IToolUseEventListener {
            override fun onToolUseBegin(args: IToolUseEventListener.Args) {
                // The callback fires only when a tool use begins with behaviour 1. End events are
                // ignored.
                if (args.behaviour == 1) {
                    hwrPenInUseCallback()
                }
            }
            override fun onToolUseEnd(args: IToolUseEventListener.Args) { /* No-op */ }
        })
    }

    /**
     * Adjusts auto-grouping settings based on whether the HWR pen is in use.
     */
    fun onToolChange(usingHWRPen: Boolean) {
        Log.d("CWBInteractionHandler", "onToolChange($usingHWRPen)")
        // Null when the whiteboard or its settings are null, and then every applySetting below is
        // skipped.
        val applySettings = whiteboard?.let { it.settings?.applySettings }
        if (usingHWRPen) {
            // While the HWR pen is active, strokes stay open for grouping for 5000 ms instead of
            // the default 800 ms, and the radius and distance limits change as listed.
            applySettings?.applySetting("AUTO_GROUP_EXPIRY_TIME_MS", 5000)
            applySettings?.applySetting("AUTO_GROUP_MIN_DISTANCE_COEF_HORIZONTAL", 1.0f)
            applySettings?.applySetting("AUTO_GROUP_MIN_DISTANCE_COEF_VERTICAL", 0.35f)
            applySettings?.applySetting("AUTO_GROUP_MIN_RADIUS", 20f)
        } else {
            // The expiry is stored as a Long but applied as an Int.
            applySettings?.applySetting("AUTO_GROUP_EXPIRY_TIME_MS", defaultAutoGroupSettings.expiryTime.toInt())
            applySettings?.applySetting("AUTO_GROUP_MIN_DISTANCE_COEF_HORIZONTAL", defaultAutoGroupSettings.minDistanceCoefHorizontal)
            applySettings?.applySetting("AUTO_GROUP_MIN_DISTANCE_COEF_VERTICAL", defaultAutoGroupSettings.minDistanceCoefVertical)
            applySettings?.applySetting("AUTO_GROUP_MIN_RADIUS", defaultAutoGroupSettings.minRadius)
        }
    }

    /**
     * Determines if an annotation should be considered for a recognition action.
     */
    fun isRecognizableAnnotation(annotation: AnnotationRecordHandle): Boolean {
        // Any other pen behaviour, including plain ink, makes this false.
        val penBehaviour = annotationRecordUtil.getAnnotationPenBehaviour(annotation)
        return penBehaviour == PenBehaviour.TEXT_RECOGNITION ||
            penBehaviour == PenBehaviour.SHAPE_RECOGNITION ||
            penBehaviour == PenBehaviour.EQUATION_RECOGNITION
    }
    
    /** Delegates to AnnotationRecordUtil to get all ink points from an annotation. */
    fun getInkPoints(handle: AnnotationRecordHandle): Vector<DoubleArray> = annotationRecordUtil.getInkPoints(handle)
    
    /** Delegates to AnnotationRecordUtil to get ink points while excluding the given id. */
    fun getInkPointsExcluding(handle: AnnotationRecordHandle, exclude: UUID): Vector<DoubleArray> =
        annotationRecordUtil.getInkPointsExcluding(handle, exclude)

    /**
     * Logs all annotations on the current page.
     */
    suspend fun debugLogAnnotations() {
        // Nothing is logged when the gateway, the page or its record list is null.
        withContext(cwbDispatcher) {
            val allAnnotations = documentGateway?.getAnnotationRecords(currentPageId)?.get()
            allAnnotations?.let {
                annotationRecordUtil.debugLogAnnotations(it)
            }
        }
    }

    /**
     * Checks if the given annotation is a gesture and returns details if it is.
     */
    suspend fun performInkGestureRecognition(
        pageId: UUID,
        annotation: AnnotationRecordHandle,
        plainTextRecognitionOptions: suspend (List<AnnotationRecordHandle>) -> List<String>?
    ): InkGestureRecognitionData? = withContext(cwbDispatcher) {
        // Returns null unless the stroke overlaps a text record and one of the recognizer's
        // candidates matches a gesture whose size test passes. A missing gateway gives null at
        // once.
        val gateway = documentGateway ?: return@withContext null
        // For an ink-only group, the topmost child is the stroke that is tested and reported, and
        // its points are read in the group's context. A group without such a child gives null.
        val isGroup = annotationRecordUtil.isInkOnlyGroup(annotation)
        var inkAnnotationHandle = annotation
        val inkPointsList: Vector<DoubleArray> = if (isGroup) {
            inkAnnotationHandle = annotationRecordUtil.getTopmostChildAnnotation(annotation) ?: return@withContext null
            annotationRecordUtil.getChildInkPoints(annotation, inkAnnotationHandle)
        } else {
            annotationRecordUtil.getInkPoints(inkAnnotationHandle)
        }
        val boundaryRect = annotationRecordUtil.getBoundsOfPoints(inkPointsList)
        // A stroke with no extent cannot hit anything, so it is dropped before any text records
        // are fetched.
        if (boundaryRect.isEmpty()) {
            return@withContext null
        }

        val textRecords = gateway.getAnnotationTextRecords(pageId).get()
        val allTextAnnotationIds = annotationRecordUtil.getAnnotationIds(textRecords).filterNotNull()
        // Records whose bounding rect lookup fails are dropped. toMap keeps the records in list
        // order, which decides which record wins below.
        val textRecordBoundaries = allTextAnnotationIds.mapNotNull { id ->
            getBoundingRect(pageId, id)?.let { id to it }
        }.toMap()

        if (textRecordBoundaries.isEmpty()) {
            return@withContext null
        }

        // Falls back to 1.0 when there is no workspace or zoom value.
        val zoom = workspace?.absoluteZoom?.get()?.toDouble() ?: 1.0
        val inkRect = RectD(boundaryRect)
        val tempRect = RectD()
        val hotspot = RectD()
        // The ink rect is padded outward by 20 divided by zoom on each side. At zoom 2 that is 10
        // units, so a stroke that lands just beside the text still counts.
        inkRect.inset(-(20.0 / zoom), -(20.0 / zoom))

        var targetRecordId: UUID? = null
        for ((id, rect) in textRecordBoundaries) {
            // The first record in map order that meets the padded rect wins. The hotspot is the
            // overlap with the unpadded ink, so it can be empty when only the padding touched. An
            // empty hotspot then fails the size checks below.
            if (tempRect.setIntersect(rect, inkRect)) {
                hotspot.setIntersect(rect, boundaryRect)
                targetRecordId = id
                break
            }
        }

        val textRecordId = targetRecordId ?: return@withContext null
        // The recognizer gets only the single ink handle. A null result means no gesture.
        val textCandidates = plainTextRecognitionOptions(listOf(inkAnnotationHandle)) ?: return@withContext null

        // Candidates are tried in order. A candidate whose size test fails falls through to the
        // next one, and the first one that passes decides the gesture.
        for (text in textCandidates) {
            // Vertical-stroke characters count as an insert-space mark only for a single stroke,
            // never for a group.
            val potentialGestures = (!isGroup && (text == "|" || text == "I" || text == "l" || text == "1"))
            if (potentialGestures) {
                // The overlap must be taller than 15 divided by zoom. At zoom 2 that is 7.5 units,
                // so a short tick is not taken for a space mark.
                if (hotspot.height() > (15.0 / zoom)) {
                    val gestureCenter = hotspot.center()
                    // The space position is a 1×1 rect at the hotspot's center.
                    return@withContext InkGestureRecognitionData(InkGestureType.INSERT_SPACE, RectF(gestureCenter.x.toFloat(), gestureCenter.y.toFloat(), gestureCenter.x.toFloat() + 1f, gestureCenter.y.toFloat() + 1f), textRecordId, inkAnnotationHandle.id)
                }
            } else if (text == "^") {
                // A caret is accepted for groups as well and has no size test. Its point comes
                // from the ink points nearest the top-center of the stroke bounds, as
                // getTopmostPoint resolves them.
                val targetPoint = DoublePoint(boundaryRect.center().x, boundaryRect.top)
                val targetPos = annotationRecordUtil.getTopmostPoint(inkPointsList, targetPoint)
                return@withContext InkGestureRecognitionData(InkGestureType.INSERT_TEXT, RectF(targetPos.x.toFloat(), targetPos.y.toFloat(), targetPos.x.toFloat() + 1f, targetPos.y.toFloat() + 1f), textRecordId, inkAnnotationHandle.id)
            } else if (!isGroup && (text == "\\" || text == "-" || text == "_" || text == "/")) {
                // Strike-through characters need an overlap wider than 15 divided by zoom. The
                // whole hotspot is returned as the span to delete.
                if (hotspot.width() > (15.0 / zoom)) {
                    return@withContext InkGestureRecognitionData(InkGestureType.DELETE, RectF(hotspot.left.toFloat(), hotspot.top.toFloat(), hotspot.right.toFloat(), hotspot.bottom.toFloat()), textRecordId, inkAnnotationHandle.id)
                }
            }
        }
        // Reached when no candidate matched or every matching candidate failed its size test.
        return@withContext null
    }

    /**
     * Inserts text and cleans up the source ink annotations and gesture marker.
     */
    suspend fun handleInsertGesture(inkAnnotations: List<AnnotationRecordHandle>, hotspot: RectF, targetAnnotation: UUID, pageId: UUID, gestureAnnotation: AnnotationRecordHandle, text: String, textRecordToDelete: TextRecordId?) {
        withContext(cwbDispatcher) {
            Log.d("CWBInteractionHandler", "Insert text gesture")
            // The hotspot's top-left corner is the canvas point where insertion starts.
            val archLocation = PointF(hotspot.left, hotspot.top)
            // Insert the text
            insertTextInTextAnnotation(text, targetAnnotation, archLocation, pageId)
            // The record's text has changed, so its cached suggestions no longer apply.
            removeTextAnnotationSuggestions(targetAnnotation.toString())

            // Clean up the source ink strokes that formed the inserted text
            inkAnnotations.forEach {
                // Each removal is undoable and is reported to the listener.
                removeAnnotationRecord(it.id, pageId, true)
            }

            // Clean up the visual gesture marker
            removeAnnotationRecord(gestureAnnotation.id, pageId, true)

            // Remove the given text record
            textRecordToDelete?.let {
                // This record is removed from its own page, which can differ from pageId.
                removeAnnotationRecord(it.recordId, it.pageId, true)
            }
        }
    }

    /**
     * Inserts a space and cleans up the gesture marker.
     */
    suspend fun handleInsertSpaceGesture(hotspot: RectF, targetAnnotation: UUID, pageId: UUID, gestureAnnotation: AnnotationRecordHandle) {
        withContext(cwbDispatcher) {
            Log.d("CWBInteractionHandler", "Insert space gesture")
            // A single space is inserted at the hotspot's top-left, the same way
            // handleInsertGesture inserts text.
            insertTextInTextAnnotation(" ", targetAnnotation, PointF(hotspot.left, hotspot.top), pageId)
            removeTextAnnotationSuggestions(targetAnnotation.toString())
            // Clean up the visual gesture marker
            removeAnnotationRecord(gestureAnnotation.id, pageId, true)
        }
    }

    /**
     * Deletes text and cleans up the gesture marker.
     */
    suspend fun handleDeleteGesture(hotspot: RectF, targetAnnotation: UUID, pageId: UUID, gestureAnnotation: AnnotationRecordHandle) {
        withContext(cwbDispatcher) {
            Log.d("CWBInteractionHandler", "Delete gesture")
            // The gesture marker is removed only when both the gateway and the text editor exist.
            // When only the annotation list is null, the marker is still removed but no text is
            // deleted.
            val gateway = documentGateway
            if (gateway != null) {
                val textEditor = workspace?.textEditor
                if (textEditor != null) {
                    val list = gateway.getAnnotationList(pageId, listOf(targetAnnotation).toTypedArray()).get()
                    if (list != null) {
                        // Deletion runs along a horizontal line through the middle of the hotspot,
                        // from its left edge to its right edge, in canvas coordinates.
                        val from = PointF(hotspot.left, hotspot.centerY())
                        val to = PointF(hotspot.right, hotspot.centerY())
                        Log.d("CWBInteractionHandler", "Deleting text between $from and $to in annotation $targetAnnotation")
                        // Editing must be started on the list before deleteText and ended
                        // afterwards, the same start, edit, end order the insert helpers use.
                        textEditor.startNoninteractiveEditing(list)
                        textEditor.deleteText(list, TextEditorCoordinateSpace.CANVAS, from, to)
                        textEditor.endEditing()
                        removeTextAnnotationSuggestions(targetAnnotation.toString())
                    }
                    removeAnnotationRecord(gestureAnnotation.id, pageId, true)
                }
            }
        }
    }

    /**
     * Relies on the caller already running on cwbDispatcher. It returns without effect when the
     * editor or the annotation list is missing.
     */
    private fun insertTextInTextAnnotation(text: String, textAnnotationId: UUID, textStartPoint: PointF?, pageId: UUID) {
        val textEditor = workspace?.textEditor ?: return
        val list = documentGateway?.getAnnotationList(pageId, listOf(textAnnotationId).toTypedArray())?.get() ?: return

        // Without a point, editing starts wherever the editor puts the caret by default.
        if (textStartPoint == null) {
            Log.d("CWBInteractionHandler", "Inserting \"$text\" in annotation $textAnnotationId")
            textEditor.startNoninteractiveEditing(list)
        } else {
            Log.d("CWBInteractionHandler", "Inserting \"$text\" at point $textStartPoint in annotation $textAnnotationId")
            textEditor.startNoninteractiveEditing(list, TextEditorCoordinateSpace.CANVAS, textStartPoint)
        }
        textEditor.insertText(text)
        textEditor.endEditing()
    }

    /** Appends text to a persistent text annotation using the text editor. */
    private fun appendTextToTextAnnotation(pageId: UUID, textRecordId: UUID, plainText: String) {
        Log.d("CWBInteractionHandler", "Append text: \"$plainText\" to text record id: $textRecordId")
        val textEditor = workspace?.textEditor ?: return
        val list: IAnnotationList =
            (documentGateway?.getAnnotationList(pageId, listOf(textRecordId).toTypedArray())?.get() ?: return)
        textEditor.startNoninteractiveEditing(list)
        // An End key-down is sent before insertText, so the caret is moved before the text goes
        // in.
        textEditor.handleShortcutEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MOVE_END))
        textEditor.insertText(plainText)
        textEditor.endEditing()
    }

    /**
     * Applies text recognition by replacing ink with a new or updated persistent text object.
     *
     * @return The new or updated TextRecordId.
     */
    suspend fun applyTextInkRecognition(
        text: String,
        suggestions: List<String>,
        inkAnnotations: List<AnnotationRecordHandle>,
        pageId: UUID,
        properties: InkPropertyData,
        appendToTextRecordId: TextRecordId?
    ): TextRecordId? = withContext(cwbDispatcher) {
        // Empty recognition text changes nothing and hands back the current target, so the caller
        // keeps appending to the same record.
        if (text.isEmpty()) {
            return@withContext appendToTextRecordId
        }
        Log.d("CWBInteractionHandler", "process text: $text - $appendToTextRecordId")

        // In the append path the ink is removed first, and the text is then added to the existing
        // record with a leading space. For example, "world" becomes " world".
        if (appendToTextRecordId != null) {
            // Append to the existing text record.
            for (ink in inkAnnotations) {
                removeAnnotationRecord(ink.id, pageId, true)
            }
            val textToAppend = " $text"
            appendTextToTextAnnotation(appendToTextRecordId.pageId, appendToTextRecordId.recordId, textToAppend)
            // The record's text now differs from any cached suggestion, so its suggestions are
            // dropped.
            textAnnotationsSuggestions.remove(appendToTextRecordId.recordId.toString())

            return@withContext appendToTextRecordId
        } else {
            // No text record to append to, so create a new text record.
            val inkBounds = RectD()
            // Calculate the bounding box of all handwriting annotations
            for (annotation in inkAnnotations) {
                val inkPoints = annotationRecordUtil.getInkPoints(annotation)
                val strokeBounds = annotationRecordUtil.getBoundsOfPoints(inkPoints)
                inkBounds.union(strokeBounds)
            }

            // Get preferred text size
            val textSize = annotationRecordUtil.getTextBounds(
                text,
                properties.fontFamily,
                properties.fontWeight,
                properties.fontSize
            )
            val zoom = getZoom()

            // Scale the ink bounds toward the text size, within limits.
            var width = inkBounds.width() * zoom
            var height = inkBounds.height() * zoom
            val wDiff = width / textSize.width()
            val hDiff = height / textSize.height()
            if (wDiff < 0.66) {
                width = textSize.width() * 0.66
            } else if (wDiff > 1.5) {
                width = textSize.width() * 1.5
            }
            if (hDiff < 0.66) {
                height = textSize.height() * 0.66
            } else if (hDiff > 1.5) {
                height = textSize.height() * 1.5
            }
            // Sizes under 10 are raised to 10 before dividing by zoom, so a tiny stroke still
            // gives a usable box.
            val newWidth = (if (width < 10.0) 10.0 else width) / zoom
            val newHeight = (if (height < 10.0) 10.0 else height) / zoom
            // Insetting by half the size difference keeps the box centred on the ink. From the
            // example above, (50 - 66) / 2 = -8 grows each side by 8.
            inkBounds.inset((inkBounds.width() - newWidth) / 2.0, (inkBounds.height() - newHeight) / 2.0)

            // The clip starts at the text box's top-left. Its right and bottom edges move out to
            // the viewport's edges only when a viewport is available.
            val clippingBounds = RectD(inkBounds.left, inkBounds.top, inkBounds.right, inkBounds.bottom)
            val viewport = workspace?.currentViewportInCanvasCoordinate?.get()
            if (viewport != null) {
                clippingBounds.right = viewport.right.toDouble()
                clippingBounds.bottom = viewport.bottom.toDouble()
            }

            val textHandle = annotationRecordUtil.createTextAnnotation(
                text,
                properties.fontFamily,
                properties.fontWeight,
                properties.fontSize,
                properties.color,
                inkBounds,
                textSize,
                clippingBounds
            )

            if (textHandle != null) {
                // This property is the key used for the suggestion cache, and both suggestion
                // lookups read it.
                textHandle.setProperties(mapOf("initialAnnotationId" to textHandle.id.toString()))
                try {
                    // The new record takes the z-index of the last ink record. An empty ink list
                    // makes last() throw, and then the z-index is left unset.
                    textHandle.zIndex = inkAnnotations.last().zIndex
                } catch (_: Exception) { /* Ignored */ }

                if (suggestions.isNotEmpty()) {
                    // Only non-empty suggestion lists are cached, so a lookup for other records
                    // gives an empty list.
                    textAnnotationsSuggestions[textHandle.id.toString()] = suggestions
                }

                val textRecordId = textHandle.id
                // Remove the original ink and insert the new text annotation.
                for (ink in inkAnnotations) {
                    // The ink is removed before the text record is inserted, and each step is
                    // reported to the listener.
                    removeAnnotationRecord(ink.id, pageId, true)
                }
                insertAnnotationRecord(textHandle, pageId)
                return@withContext TextRecordId(pageId, textRecordId)
            }
            // Reached when the text record could not be created. The ink is kept, and the result
            // is null here because this branch only runs when appendToTextRecordId is null.
            return@withContext appendToTextRecordId
        }
    }

    /**
     * Applies shape recognition by replacing ink with a new shape annotation.
     */
    suspend fun applyShapeInkRecognition(xmlString: String, pageId: UUID, properties: InkPropertyData, inkAnnotations: List<AnnotationRecordHandle>) {
        withContext(cwbDispatcher) {
            // The shape covers the union of all stroke bounds. Each stroke's geometric bounds are
            // moved by its translation only, and an empty ink list leaves the rect empty.
            var boundingRect = RectD()
            var isFirst = true
            for (annotation in inkAnnotations) {
                // A transform that is not an RSTTransform makes this cast throw, which ends the
                // call.
                val strokeTransform = annotation.transform as RSTTransform
                val root = annotation.calculateGeometricBounds()
                root.offset(strokeTransform.translationX, strokeTransform.translationY)
                if (isFirst) {
                    boundingRect = root
                    isFirst = false
                } else {
                    boundingRect.union(root)
                }
            }

            var shapeHandle: AnnotationRecordHandle? = null
            try {
                val data = xmlString.toByteArray(Charsets.UTF_8)
                val stream: InputStream = ByteArrayInputStream(data)
                val factory = XmlPullParserFactory.newInstance()
                val parser = factory.newPullParser()
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
                parser.setInput(stream, null)
                var eventType = parser.eventType
                // The first rect, ellipse, circle or path start tag found decides the shape, and
                // the parse stops there. A document with none of these creates no shape.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    val tagName = parser.name
                    if (eventType == XmlPullParser.START_TAG) {
                        if (tagName == "rect") {
                            shapeHandle = annotationRecordUtil.createShapeAnnotation(ShapeAnnotationType.RECTANGLE, boundingRect, "", properties.lineThickness, properties.color)
                            break
                        } else if (tagName == "ellipse" || tagName == "circle") {
                            shapeHandle = annotationRecordUtil.createShapeAnnotation(ShapeAnnotationType.ELLIPSE, boundingRect, "", properties.lineThickness, properties.color)
                            break
                        } else if (tagName == "path") {
                            var pathData = ""
                            // The path's d attribute is used. If it is missing, the path data
                            // stays an empty string.
                            for (i in 0 until parser.attributeCount) {
                                if (parser.getAttributeName(i) == "d") {
                                    pathData = parser.getAttributeValue(i)
                                }
                            }
                            shapeHandle = annotationRecordUtil.createShapeAnnotation(ShapeAnnotationType.PATH, boundingRect, pathData, properties.lineThickness, properties.color)
                            break
                        }
                    }
                    eventType = parser.next()
                }
            } catch (e: Exception) {
                // Parse or creation errors are only printed. shapeHandle stays null, so the ink is
                // left in place.
                e.printStackTrace()
            }

            if (shapeHandle != null) {
                try {
                    // The shape takes the last ink record's z-index, with the same empty-list
                    // behaviour as the text path.
                    shapeHandle.zIndex = inkAnnotations.last().zIndex
                } catch (_: Exception) { /* Ignored */ }
                // Remove original ink and insert shape
                for (ink in inkAnnotations) {
                    removeAnnotationRecord(ink.id, pageId, true)
                }
                insertAnnotationRecord(shapeHandle, pageId)
            }
        }
    }

    /**
     * Applies math equation recognition by replacing ink with an image annotation.
     */
    suspend fun applyMathInkRecognition(imageFilePath: String, inkAnnotations: List<AnnotationRecordHandle>, pageId: UUID) : AnnotationRecordHandle? =
        withContext(cwbDispatcher) {
            var newAnnotationRecord: AnnotationRecordHandle?
            val mathImageId = UUID.randomUUID().toString()
            // decodeFile returns null when the file cannot be decoded. The ink is then kept and
            // no image annotation is created.
            val bitmap = BitmapFactory.decodeFile(imageFilePath) ?: return@withContext null
            // The bitmap is registered under a fresh random id, which createImageAnnotation uses
            // to refer to the image.
            imageLoader?.put(mathImageId, bitmap)

            var boundingRect = RectD()
            var isFirst = true
            // The bounds are computed the same way as in applyShapeInkRecognition: each stroke's
            // bounds moved by its translation, then joined into one rect.
            for (annotation in inkAnnotations) {
                val strokeTransform = annotation.transform as RSTTransform
                val root = annotation.calculateGeometricBounds()
                root.offset(strokeTransform.translationX, strokeTransform.translationY)
                if (isFirst) {
                    boundingRect = root
                    isFirst = false
                } else {
                    boundingRect.union(root)
                }
            }

            // A null result leaves the ink in place and returns null.
            newAnnotationRecord = annotationRecordUtil.createImageAnnotation(mathImageId, boundingRect)
            if (newAnnotationRecord != null) {
                try {
                    newAnnotationRecord.zIndex = inkAnnotations.last().zIndex
                } catch (_: Exception) { /* Ignored */ }
                // Remove original ink and insert image
                for (ink in inkAnnotations) {
                    removeAnnotationRecord(ink.id, pageId, true)
                }
                insertAnnotationRecord(newAnnotationRecord, pageId)
            } else {
                newAnnotationRecord = null
            }
            // Returns the locally created handle, not the record read back after insertion.
            return@withContext newAnnotationRecord
        }

    /**
     * Retrieves suggestions for a text annotation from an in-memory cache.
     */
    fun getTextAnnotationSuggestions(annotation: AnnotationRecordHandle): List<String> {
        // Records without an initialAnnotationId property, or with no cached entry, give an empty
        // list.
        val textId = annotation.getProperties()?.get("initialAnnotationId")
        return if (textId != null) {
            textAnnotationsSuggestions[textId] ?: emptyList()
        } else {
            emptyList()
        }
    }

    /**
     * If a text annotation is modified, its original suggestions are no longer valid
     * and should be removed from the cache.
     */
    fun checkForTextModificationAndRemoveSuggestions(annotation: AnnotationRecordHandle) {
        // Falls back to the record's own id when the property is missing. Without a cached entry
        // there is nothing to check.
        val id = annotation.getProperties()?.get("initialAnnotationId") ?: annotation.id.toString()
        val suggestions = textAnnotationsSuggestions[id] ?: return

        // Suggestions stay only while the record's current text is exactly one of them. When the
        // text cannot be read, they are dropped.
        val text = annotationRecordUtil.extractTextFromAnnotation(annotation)
        if (text == null) {
            removeTextAnnotationSuggestions(id)
        } else {
            if (!suggestions.contains(text)) {
                removeTextAnnotationSuggestions(id)
            }
        }
    }

    /**
     * Returns the removed list, or null when nothing was cached for that id.
     */
    fun removeTextAnnotationSuggestions(annotationId: String): List<String>? {
        return textAnnotationsSuggestions.remove(annotationId)
    }

    suspend fun getZoom(): Double {
        return withContext(cwbDispatcher) {
            // Returns 1.0 when there is no workspace or zoom value.
            workspace?.absoluteZoom?.get()?.toDouble() ?: 1.0
        }
    }

    suspend fun clearInkRecognitionProperty(annotationId: UUID, pageId: UUID) {
        withContext(cwbDispatcher) {
            // Waits for the gateway to clear the PenBehaviour property. Nothing happens when there
            // is no gateway.
            documentGateway?.clearAnnotationProperty(annotationId, pageId, "PenBehaviour", false)?.get()
        }
    }

    private fun insertAnnotationRecord(annotationRecord: AnnotationRecordHandle, pageId: UUID) {
        val gateway = documentGateway ?: return
        val annotationId = annotationRecord.id
        // Waits for the insert to finish, then reads the stored record back so the listener gets
        // the gateway's copy.
        gateway.insertAnnotationRecord(annotationRecord, pageId, true).get()
        val annRecord = gateway.getAnnotationRecord(pageId, annotationId).get()
        listener?.onAnnotationAdded(pageId, annRecord)
    }

    private fun removeAnnotationRecord(annotationId: UUID, pageId: UUID, isUndoAble: Boolean) {
        val gateway = documentGateway ?: return
        // The listener is told only after the removal has completed, and it is not called when
        // there is no gateway.
        gateway.removeAnnotationRecord(annotationId, pageId, isUndoAble).get()
        listener?.onAnnotationRemoved(pageId, annotationId)
    }

    /**
     * Gets the bounding rectangle of an annotation in CWB coordinates.
     */
    private fun getBoundingRect(pageId: UUID, annotationId: UUID): RectD? {
        var list: IAnnotationList? = null
        // Lookup errors are logged and give null, so a failing record is skipped by
        // performInkGestureRecognition.
        try {
            val gateway = documentGateway
            list = gateway?.getAnnotationList(pageId, arrayOf(annotationId))?.get()
        } catch (e: Exception) {
            Log.e("CWBInteractionHandler", "Exception when getting the list of annotations", e)
        }

        if (list == null) {
            return null
        }

        // The list's bounding rect is copied into a RectD so it can be intersected with the ink
        // bounds.
        val nativeRect = list.boundingRect
        return RectD(
            nativeRect.left,
            nativeRect.top,
            nativeRect.right,
            nativeRect.bottom
        )
    }
}
