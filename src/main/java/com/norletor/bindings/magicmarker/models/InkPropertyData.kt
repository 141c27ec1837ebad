package com.norletor.bindings.magicmarker.models

/**
 * Data structure for drawing parameters.
 * @param fontFamily: The font to format text with, default is [MM_DEFAULT_FONT_FAMILY].
 * @param fontSize: The size of the font, default is 72.0.
 * @param fontWeight: The weight of the font, default is regular.
 * @param color: The line or text color as a 32-bit encoded value. Default is [MM_DEFAULT_COLOR].
 * @param lineThickness: The pen line thickness. Default is [MM_DEFAULT_LINE_THICKNESS].
 */
data class InkPropertyData(
    val fontFamily: String = MM_DEFAULT_FONT_FAMILY,
    val fontSize: Double = MM_DEFAULT_FONT_SIZE,
    val fontWeight: String = MM_DEFAULT_FONT_WEIGHT,
    val color: Int = MM_DEFAULT_COLOR,
    val lineThickness: Double = MM_DEFAULT_LINE_THICKNESS,
)
