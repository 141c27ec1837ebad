package com.norletor.bindings.magicmarker.models

import com.norletor.bindings.magicmarker.enums.RecognitionDataType

/**
 * Every field has a default, so a bare instance has no path, no output and dataType NONE.
 */
data class InkRecognitionData(
    /**
     * The file path of the image used to generate the recognition data.
     */
    val imageFilePath: String? = null,

    /**
     * The recognition output, see [dataType].
     */
    val recognitionData: String? = null,

    /**
     * The data type of [recognitionData], see [RecognitionDataType].
     */
    val dataType: RecognitionDataType = RecognitionDataType.NONE,
)
