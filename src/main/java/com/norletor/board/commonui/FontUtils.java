/*
 * Resolves a typeface for a text view from its styled attributes and applies it only when one
 * could be created. A separate Chinese family is used when the default locale is zh_TW. In every
 * other case, including errors and missing attributes, the view keeps its current typeface.
 */
package com.norletor.board.commonui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import java.util.Locale;

@Deprecated
class FontUtils {
    private static final String TAG = FontUtils.class.getSimpleName();
    private static final String CHINSE_LOCALE = "zh_TW";

    public static void updateTypeFace(TextView view, Context context, AttributeSet attrs, int defStyleAttr) {
        // Skipped in layout-editor previews, so no attributes are read there.
        if(view.isInEditMode()) return;
        // R.style.DefaultViewFont supplies values when neither attrs nor the theme style sets
        // them.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewWithFont, defStyleAttr, R.style.DefaultViewFont);
        String normalFont, chineseFont;
        String localeName = Locale.getDefault().toString();
        try {
            normalFont = a.getString(R.styleable.ViewWithFont_fontAsset);
            chineseFont = a.getString(R.styleable.ViewWithFont_chineseFontAsset);
        } finally {
            // Both strings have already been read out, so the array can be recycled before they
            // are used.
            a.recycle();
        }

        Typeface tf = null;
        try {
            Log.v(TAG, "Locale is: "+localeName+", Normal font: "+normalFont+", chinese: "+chineseFont);
            // The match is exact on the default Locale string. For example, zh_TW selects
            // chineseFont, while zh_CN or en_US fall to normalFont. zh_TW with no Chinese font set
            // also falls back to normalFont.
            if((chineseFont != null) && CHINSE_LOCALE.equals(localeName)) {
                tf = Typeface.create(chineseFont, Typeface.NORMAL);
            } else if(normalFont != null) {
                tf = Typeface.create(normalFont, Typeface.NORMAL);
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to load font", e);
        }
        if(tf != null) {
            view.setTypeface(tf);
        }
    }
}
