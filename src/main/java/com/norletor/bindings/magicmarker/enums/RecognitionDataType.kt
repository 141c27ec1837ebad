/*
 * Tags the format of exported recognition data, or NONE.
 */
package com.norletor.bindings.magicmarker.enums

enum class RecognitionDataType {
    NONE,
    JIIX,
    MATHML,
    SVG
}
