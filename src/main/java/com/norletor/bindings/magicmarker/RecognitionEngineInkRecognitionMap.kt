/*
 * Wraps an upstream flow so each collection feeds its values through a
 * RecognitionEngineInkRecognitionMapCollector, built from the downstream collector and this map
 * with its shared state.
 */
package com.norletor.bindings.magicmarker

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that passes every upstream value through RecognitionEngineInkRecognitionMapCollector for
 * recognition.
 */
class RecognitionEngineInkRecognitionMap (

    val upstream: Flow<Any?>,

    val state: RecognitionEngineMapState,

) : Flow<Any?> {

    override suspend fun collect (collector: FlowCollector<Any?>) {
        upstream.collect(RecognitionEngineInkRecognitionMapCollector (

            collector,

            this,
        ))
    }
}
