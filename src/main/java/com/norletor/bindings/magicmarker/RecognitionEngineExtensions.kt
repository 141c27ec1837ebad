package com.norletor.bindings.magicmarker

import com.norletor.bindings.magicmarker.enums.InkRecognitionType

/**
 * None of these names is read in this file; setInternalParameter discards every name and value it
 * gets.
 */
const val INTERNAL_PROPERTY_DEBUGPROPERTIES = "DebugDumpAnnotationProperties"
const val INTERNAL_PROPERTY_HWRFAIL = "HWRFail"
const val INTERNAL_PROPERTY_HWRTYPEOVERRIDE = "HWRTypeOverride"

/**
 * Recognition type to use in place of the requested one; always [InkRecognitionType.TEXT].
 */
fun RecognitionEngine.overrideRecognitionType(): InkRecognitionType {
    return InkRecognitionType.TEXT
}

// Always false: forced HWR failure is not supported.
fun RecognitionEngine.shouldHWRFail(): Boolean {
    return false
}

// Internal parameters are ignored.
fun RecognitionEngine.setInternalParameter(name: String, value: String?) {
}
