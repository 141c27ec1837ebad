@file:JvmName("InkPropertyDataKt")

package com.norletor.bindings.magicmarker.models

/**
 * Only thickness above 5 gives bold; exactly 5 stays regular. The default 4.0 gives "regular".
 */
internal fun thicknessToFontWeight(thickness: Double): String = if (thickness > 5) {
    "bold"
} else {
    "regular"
}

/**
 * The default font size, [InkPropertyData.fontSize]
 */
const val MM_DEFAULT_FONT_SIZE = 72.0

/**
 * The default line thickness, [InkPropertyData.lineThickness]
 */
const val MM_DEFAULT_LINE_THICKNESS = 4.0

/**
 * The default font weight, [InkPropertyData.fontWeight]
 */
const val MM_DEFAULT_FONT_WEIGHT = "regular"

/**
 * The default ink pen color, [InkPropertyData.color]
 */
internal const val MM_DEFAULT_COLOR = 0

/**
 * The default font family, [InkPropertyData.fontFamily]
 */
const val MM_DEFAULT_FONT_FAMILY = "Arial"
