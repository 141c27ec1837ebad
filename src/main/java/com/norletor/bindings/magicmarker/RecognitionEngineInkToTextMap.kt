package com.norletor.bindings.magicmarker

import com.norletor.bindings.magicmarker.models.RecognizableAnnotation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that runs every upstream annotation through RecognitionEngineInkToTextMapCollector. The list
 * it updates lives on state, so all collections share it.
 */
class RecognitionEngineInkToTextMap (

    val upstream: Flow<RecognizableAnnotation?>,

    val state: RecognitionEngineMapState,

) : Flow<RecognizableAnnotation?> {

    override suspend fun collect (collector: FlowCollector<RecognizableAnnotation?>) {
        // Each collect wraps the downstream collector in a new collector, and upstream is
        // collected once per call.
        upstream.collect(RecognitionEngineInkToTextMapCollector (

            collector,

            this,
        ))
    }
}
