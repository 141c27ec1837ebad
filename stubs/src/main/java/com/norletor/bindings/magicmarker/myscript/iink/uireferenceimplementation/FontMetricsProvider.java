package com.norletor.bindings.magicmarker.myscript.iink.uireferenceimplementation;

import android.graphics.Typeface;
import android.util.DisplayMetrics;

import com.myscript.iink.IFontMetricsProvider;

import java.util.Map;

/**
 * Stand-in for the recognition engine's reference font measurer (part of the engine's UI reference
 * code): the display metrics and typefaces the engine measures text with.
 */
public class FontMetricsProvider implements IFontMetricsProvider {
    private final DisplayMetrics displayMetrics;
    private final Map<String, Typeface> typefaces;

    public FontMetricsProvider(DisplayMetrics displayMetrics, Map<String, Typeface> typefaces) {
        this.displayMetrics = displayMetrics;
        this.typefaces = typefaces;
    }
}
