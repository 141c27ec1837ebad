/*
 * Queues ink annotation changes from callers into an unbounded channel that a loop on the single
 * "HWR" thread drains in order, batching text-mode strokes until no change has arrived for
 * hwrTextDelay milliseconds and then recognizing the batch. Recognized text and suggestions go to
 * cwbInteraction, while reads of the whiteboard viewport hop onto the workspace view's thread
 * through cwbDispatcher. convertInkToText is a separate one-shot path for a single record that
 * skips the queue and the delay. The loop's batch state lives in local variables of the init
 * block, so only the loop coroutine touches it.
 */
package com.norletor.bindings.magicmarker

import android.content.Context
import android.graphics.RectF
import android.util.DisplayMetrics
import android.util.Log

import com.norletor.bindings.cwbdocument.AnnotationRecordHandle
import com.norletor.bindings.magicmarker.enums.AnnotationType
import com.norletor.bindings.magicmarker.enums.InkRecognitionType
import com.norletor.bindings.magicmarker.internal.AnnotationRecordUtil
import com.norletor.bindings.magicmarker.internal.CWBInteractionHandler
import com.norletor.bindings.magicmarker.internal.HWR
import com.norletor.bindings.magicmarker.models.InkPropertyData
import com.norletor.bindings.magicmarker.models.InkRecognitionData
import com.norletor.bindings.magicmarker.models.RecognizableAnnotation
import com.norletor.bindings.magicmarker.models.RecognizableAnnotationAdded
import com.norletor.bindings.magicmarker.models.RecognizableAnnotationClear
import com.norletor.bindings.magicmarker.models.RecognizableAnnotationHWRPenInUse
import com.norletor.bindings.magicmarker.models.RecognizableAnnotationRemoved
import com.norletor.bindings.magicmarker.models.RecognizableAnnotationUpdated
import com.norletor.bindings.magicmarker.models.RecognizedInkActionInkAdded
import com.norletor.bindings.magicmarker.models.RecognizedTextData
import com.norletor.bindings.magicmarker.models.TextRecordId
import com.norletor.bindings.magicmarker.models.thicknessToFontWeight
import com.norletor.bindings.magicmarker.utils.iQAdvancedSettingsProvider
import com.norletor.bindings.magicmarker.utils.namedSingleThreadDispatcher
import com.norletor.smartgraphictypes.RSTTransform
import com.norletor.smartgraphictypes.RectD
import com.norletor.bindings.whiteboard.IWhiteboard
import com.norletor.bindings.whiteboard.WorkspaceView

import java.util.UUID
import java.util.concurrent.Executor

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

import org.json.JSONObject

/**
 * Recognizes handwritten ink annotations and converts them to text.
 */
class RecognitionEngine(
    internal val context: Context,
    internal val metrics: DisplayMetrics,
    internal val workspaceView: WorkspaceView,
    private val whiteboard: IWhiteboard?,
    imageLoader: ImageLoader?,
    scope: CoroutineScope,
    annotationListener: HandwritingAnnotationListener?,
    internal val gestureListener: InkTextEditGestureListener?,
) {

    /**
     * Dispatcher running all CWB calls on the workspace view's thread.
     */
    private val cwbDispatcher: CoroutineDispatcher = Executor { command ->
        workspaceView.post(command)
    }.asCoroutineDispatcher()

    // Single thread named "HWR" for the recognizer
    private val hwrDispatcher: ExecutorCoroutineDispatcher = namedSingleThreadDispatcher("HWR")
    /**
     * Combines the caller's scope, whose cancellation stops the loop, with the HWR thread, so work
     * launched here runs on that one thread.
     */
    internal val hwrScope = scope + hwrDispatcher

    internal val cwbInteraction = CWBInteractionHandler(
        whiteboard,
        imageLoader,
        annotationListener,
        cwbDispatcher
    ) {
        // Enqueues a pen-in-use marker when the handler calls back; offer on an unlimited channel
        // succeeds unless the channel is closed.
        inkRecognizerChannel.offer(RecognizableAnnotationHWRPenInUse)
    }

    internal val hwr = HWR(context, hwrScope)

    /**
     * Queue of annotation changes, processed in order by the recognition loop.
     */
    private val inkRecognizerChannel = Channel<RecognizableAnnotation>(Channel.UNLIMITED)

    private val advancedSettings = iQAdvancedSettingsProvider(context)
    /**
     * Used as a millisecond timeout by withTimeoutOrNull in the loop below.
     */
    internal val hwrTextDelay = advancedSettings.getIntegerSetting(
        "handwriting_text_recognition_delay",
        2500
    ).toLong()

    init {
        // Ink waiting to be recognized
        var pendingInk: ArrayList<RecognizedInkActionInkAdded>? = null
        var pendingBounds: RectD? = null
        // Passed to every batch recognition and reset to null only by a clear action.
        var textRecordId: TextRecordId? = null
        // Holds the text of the last batch recognition until a clear action resets it.
        var recognizedText = ""
        // Runs forever on the HWR thread; recognition and viewport reads suspend the loop, so
        // queued actions wait until the current batch is applied.
        hwrScope.launch {
            while (true) {
                // Pending ink is recognized once no further change arrived within hwrTextDelay
                val action = if (pendingInk.isNullOrEmpty()) {
                    inkRecognizerChannel.receive()
                } else {
                    // Any received action, even one the loop ignores, restarts this wait: with a
                    // delay of 2500 and strokes added at t=0 and t=2000, recognition runs at about
                    // t=4500.
                    withTimeoutOrNull(hwrTextDelay) { inkRecognizerChannel.receive() }
                }
                when (action) {
                    // Only the timeout yields null, since receive() without a timeout always
                    // returns an action.
                    null -> {
                        // The batch is detached before recognition, so strokes queued meanwhile
                        // start a fresh batch.
                        val ink = pendingInk.orEmpty()
                        pendingInk = null
                        pendingBounds = null
                        if (ink.isNotEmpty()) {
                            val annotations = ink.map { it.record }
                            // Reads the viewport on the view's thread; its size is truncated to
                            // Int for the recognizer.
                            val viewSize = hwrViewSize()
                            val inkProperties = InkPropertyData()
                            performInkRecognition(
                                annotations,
                                viewSize.width().toInt(),
                                viewSize.height().toInt(),
                                inkProperties,
                                currentRecognitionType()
                            )?.let { getRecognizedTextData(it) }?.let { textData ->
                                recognizedText = textData.text
                                // The whole batch is applied to the page of its first stroke, even
                                // if later strokes came from other pages.
                                cwbInteraction.applyTextInkRecognition(
                                    textData.text,
                                    textData.suggestions,
                                    annotations,
                                    ink.first().pageId,
                                    inkProperties,
                                    textRecordId,
                                )
                            }
                        }
                    }
                    is RecognizableAnnotationAdded -> {
                        val record = action.record
                        // Creates the batch lazily on the first added stroke after an empty or
                        // finished batch.
                        val ink = pendingInk ?: arrayListOf<RecognizedInkActionInkAdded>().also { pendingInk = it }
                        // Drops an earlier entry with the same id, so a re-added record appears
                        // once, at the end.
                        ink.removeIf { it.record.id == record.id }
                        ink += RecognizedInkActionInkAdded(action.pageId, record)
                        pendingBounds = record.calculateGeometricBounds()
                    }
                    is RecognizableAnnotationUpdated -> {
                        val record = action.record
                        // Only records already in the batch are replaced; updates to other records
                        // are ignored, and a replaced record moves to the end.
                        pendingInk?.let { ink ->
                            if (ink.removeIf { it.record.id == record.id }) {
                                ink += RecognizedInkActionInkAdded(action.pageId, record)
                            }
                        }
                    }
                    // Discards the batch and the remembered recognition state without recognizing
                    // anything.
                    RecognizableAnnotationClear -> {
                        pendingInk = null
                        pendingBounds = null
                        textRecordId = null
                        recognizedText = ""
                    }
                    is RecognizableAnnotationRemoved -> {
                        // Removing the last stroke leaves the batch empty, so the next iteration
                        // blocks without a timeout and nothing is recognized.
                        pendingInk?.removeIf { it.record.id == action.annotationId }
                    }
                    else -> {
                    }
                }
            }
        }
    }

    fun onAnnotationAdded(pageId: UUID, record: AnnotationRecordHandle) {
        // Ink is queued only while the recognition type is TEXT and cwbInteraction accepts the
        // record.
        if (
            cwbInteraction.isRecognizableAnnotation(record) &&
            currentRecognitionType() == InkRecognitionType.TEXT
        ) {
            inkRecognizerChannel.offer(RecognizableAnnotationAdded(pageId, record))
        }
    }

    fun onAnnotationUpdated(pageId: UUID, record: AnnotationRecordHandle) {
        // Edited text annotations go to the suggestion check; they never reach the recognition
        // queue.
        if (annotationRecordUtil.getAnnotationType(record) == AnnotationType.TEXT) {
            cwbInteraction.checkForTextModificationAndRemoveSuggestions(record)
        } else if (
            cwbInteraction.isRecognizableAnnotation(record) &&
            currentRecognitionType() == InkRecognitionType.TEXT
        ) {
            inkRecognizerChannel.offer(RecognizableAnnotationUpdated(pageId, record))
        }
    }

    fun onAnnotationRemoved(pageId: UUID, annotationId: UUID): Boolean {
        // Returns the offer result, which is false only if the channel is closed.
        return inkRecognizerChannel.offer(RecognizableAnnotationRemoved(pageId, annotationId))
    }

    fun getTextAnnotationSuggestions(annotation: AnnotationRecordHandle): List<String> {
        return cwbInteraction.getTextAnnotationSuggestions(annotation)
    }

    fun onWorkspaceClear() {
        inkRecognizerChannel.offer(RecognizableAnnotationClear)
    }

    fun onWorkspaceReady() {
        cwbInteraction.onWorkspaceReady()
    }

    fun onToolChange(usingHWRPen: Boolean) {
        cwbInteraction.onToolChange(usingHWRPen)
    }

    fun canConvertInk(record: AnnotationRecordHandle): Boolean {
        // Accepts a single PEN annotation or a group that holds only ink.
        return annotationRecordUtil.getAnnotationType(record) == AnnotationType.PEN  || annotationRecordUtil.isInkOnlyGroup(record)
    }

    /**
     * Recognizes one record right away, without batching or delay, and passes no text record id.
     */
    fun convertInkToText(pageId: UUID, record: AnnotationRecordHandle) {
        if (!canConvertInk(record)) {
            return
        }
        // Type and ink styling are captured on the calling thread before the work moves to the HWR
        // thread.
        val recognitionType = currentRecognitionType()
        val annotations = listOf(record)
        val inkThickness = annotationRecordUtil.getInkThickness(record)
        val inkColor = annotationRecordUtil.getAnnotationColor(record)
        // Font weight, color and line thickness come from the source ink so the resulting text
        // matches its look.
        val inkProperties = InkPropertyData(
            "Arial",
            72.0,
            fontWeight = thicknessToFontWeight(inkThickness),
            color = inkColor,
            lineThickness = inkThickness,
        )
        // Runs on the same single thread as the batching loop, so the two interleave only at
        // suspension points.
        hwrScope.launch {
            val viewSize = hwrViewSize()
            performInkRecognition(
                inkAnnotations = annotations,
                viewWidth = viewSize.width().toInt(),
                viewHeight = viewSize.height().toInt(),
                inkProperties = inkProperties,
                type = recognitionType
            )?.let {
                getRecognizedTextData(it)?.let { recognitionData ->
                    cwbInteraction.applyTextInkRecognition(
                        recognitionData.text,
                        recognitionData.suggestions,
                        annotations,
                        pageId,
                        inkProperties,
                        null,
                    )
                }
            }
        }
    }

    internal fun currentRecognitionType(): InkRecognitionType {
        return overrideRecognitionType()
    }

    /**
     * Returns the current view size to perform the recognition in.
     * Falls back to the workspace view size if the viewport is unavailable.
     */
    internal suspend fun hwrViewSize(): RectF {
        // Falls back to the view's pixel size when there is no whiteboard or the viewport is
        // unavailable.
        return withContext(cwbDispatcher) {
            whiteboard?.workspace
                ?.currentViewportInCanvasCoordinate
                ?.get()
                ?: RectF(
                    0f,
                    0f,
                    workspaceView.width.toFloat(),
                    workspaceView.height.toFloat()
                )
        }
    }

    internal suspend fun performInkRecognition(
        inkAnnotations: List<AnnotationRecordHandle>,
        viewWidth: Int,
        viewHeight: Int,
        inkProperties: InkPropertyData = InkPropertyData(),
        type: InkRecognitionType = InkRecognitionType.TEXT
    ): InkRecognitionData? {
        // Forces recognition onto the HWR thread whatever dispatcher the caller is on.
        return withContext(hwrDispatcher) {
            runInkRecognition(
                inkAnnotations,
                type,
                viewWidth,
                viewHeight,
                inkProperties
            )
        }
    }

    /**
     * Replaces each ink-only group with the children that getChildAnnotationsExcluding returns for
     * excludeId, and keeps other records unless their id equals excludeId; a group's own id is
     * never compared.
     */
    internal fun flatten(
        records: List<AnnotationRecordHandle>,
        excludeId: UUID
    ) = records.fold<AnnotationRecordHandle, MutableList<AnnotationRecordHandle>>(mutableListOf()) { list, record ->
        if (annotationRecordUtil.isInkOnlyGroup(record)) {
            list += annotationRecordUtil.getChildAnnotationsExcluding(excludeId, record)
        } else if (record.id != excludeId) {
            list += record
        }
        list
    }

    /**
     * Returns null when there is no recognition string, when it is not valid JSON, or when it has
     * neither a "words" array nor a top-level "label".
     */
    internal fun getRecognizedTextData(inkRecognitionData: InkRecognitionData): RecognizedTextData? {
        inkRecognitionData.recognitionData?.let { recognitionData ->
            var recognizedString = ""
            val suggestions = arrayListOf<String>()
            val result = try {
                JSONObject(recognitionData)
            } catch (e: Exception) {
                Log.e("MMRecognitionEngine", "Failed to parse HWR json", e)
                null
            }
            if (result != null) {
                try {
                    val wordsArray = result.getJSONArray("words")
                    for (i in 0 until wordsArray.length()) {
                        // A failed cast or missing label throws to the outer catch, which drops
                        // any words gathered so far and falls back to the top-level label.
                        val wordObject = wordsArray.get(i) as JSONObject
                        val reflowedString: String =
                            try {
                                // A word's "reflow-label" is preferred; "label" is used only if
                                // reading that fails.
                                wordObject.getString("reflow-label")
                            } catch (ex: Exception) {
                                wordObject.getString("label")
                            }
                        // Labels are joined with no separator, so words "hel" and "lo" give
                        // "hello"; any spacing must come from the labels.
                        recognizedString += reflowedString
                    }

                    // Suggestions are only taken for a single recognized word
                    if (wordsArray.length() == 1) {
                        // A failure here is only logged: the recognized text is kept, and
                        // suggestions may be partial or empty.
                        try {
                            // Attempt to get suggestions
                            val candidates =
                                (wordsArray.get(0) as JSONObject).getJSONArray("candidates")
                            for (j in 0 until candidates.length()) {
                                suggestions.add((candidates.get(j) as String))
                            }
                        } catch (e: Exception) {
                            Log.e("MMRecognitionEngine", "Failed to get recognized suggestions", e)
                        }
                    }
                } catch (e: Exception) {
                    // Fall back to the plain label
                    recognizedString = try {
                        // Suggestions collected before the failure are still returned alongside
                        // this label.
                        result.getString("label")
                    } catch (ex: Exception) {
                        Log.e("MMRecognitionEngine", "Failed to get recognized string", ex)
                        return null
                    }
                }
            } else {
                return null
            }
            return RecognizedTextData(recognizedString, suggestions)
        }

        return null
    }

    internal fun inflateForIntersection(rect: RectD, zoom: Double): RectD {
        // Horizontal margin shrinks as zoom grows: at zoom 2 it is 75.
        val margin = 150.0 / zoom
        return if (rect.height() < 20.0) {
            // Vertical inflation applies only to rects shorter than 20: at zoom 2 and height 10 it
            // is (20 - 10) / 4 = 2.5.
            rect.inflate(margin, (20.0 - rect.height()) / (zoom * 2.0))
        } else {
            rect.inflate(margin, 0.0)
        }
    }

    companion object {
        /**
         * Shared across all engine instances.
         */
        internal val annotationRecordUtil = AnnotationRecordUtil()

        /**
         * Builds a text annotation at the source's bounds, with weight and color taken from its
         * ink, then copies its transform, properties and z-order; it returns null if creation
         * fails.
         */
        fun cloneTextAnnotationWithText(record: AnnotationRecordHandle, text: String): AnnotationRecordHandle? {
            return annotationRecordUtil.createTextAnnotation(
                text,
                "Arial",
                thicknessToFontWeight(annotationRecordUtil.getInkThickness(record)),
                72.0,
                annotationRecordUtil.getAnnotationColor(record),
                record.calculateGeometricBounds(),
                null,
                null
            )?.apply {
                // The source's transform must be an RSTTransform, or this cast throws.
                setRSTTransform(record.transform as RSTTransform)
                properties = record.properties
                zIndex = record.zIndex
            }
        }
    }
}
