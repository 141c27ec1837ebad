package com.norletor.bindings.magicmarker

import com.norletor.bindings.magicmarker.models.RecognizedInkActionInkAdded
import com.norletor.bindings.magicmarker.models.TextRecordId
import com.norletor.smartgraphictypes.RectD
import kotlin.jvm.internal.Ref

/**
 * The recognition state that the flow steps of one engine share.
 */
class RecognitionEngineFlow(val engine: RecognitionEngine) {
    val inkToTextAnnotations = Ref.ObjectRef<ArrayList<RecognizedInkActionInkAdded>?>()
    val lastProcessedWordRect = Ref.ObjectRef<RectD?>()
    val lastTextRecordId = Ref.ObjectRef<TextRecordId?>()
}
