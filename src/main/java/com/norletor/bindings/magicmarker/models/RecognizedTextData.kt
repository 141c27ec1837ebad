/*
 * Pairs a recognized text string with its list of suggestion strings.
 */
package com.norletor.bindings.magicmarker.models

data class RecognizedTextData(
    val text: String,
    val suggestions: List<String>
)
