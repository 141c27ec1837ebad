package com.norletor.bindings.magicmarker

import com.norletor.bindings.magicmarker.models.RecognizedInkActionInkAdded
import com.norletor.smartgraphictypes.RectD

/**
 * The recognition state that the mapping stages of one engine share.
 */
class RecognitionEngineMapState(val engine: RecognitionEngine) {
    var inkToTextAnnotations: ArrayList<RecognizedInkActionInkAdded>? = null
    var lastProcessedWordRect: RectD? = null
    var concatenatedText = ""
}
