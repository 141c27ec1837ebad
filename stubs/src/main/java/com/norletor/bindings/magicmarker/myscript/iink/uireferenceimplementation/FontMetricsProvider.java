package com.norletor.bindings.magicmarker.myscript.iink.uireferenceimplementation;

import android.graphics.Typeface;
import android.util.DisplayMetrics;

import com.myscript.iink.IFontMetricsProvider;

import java.util.Map;

/**
 * Stand-in for the recognition engine's reference font measurer (part of the engine's UI reference
 * code), which measures text with the display metrics and typefaces it is given.
 */
public class FontMetricsProvider implements IFontMetricsProvider {
    public FontMetricsProvider(DisplayMetrics displayMetrics, Map<String, Typeface> typefaces) {
    }
}
