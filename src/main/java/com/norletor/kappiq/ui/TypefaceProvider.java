/*
 * Picks the handwriting typeface for the device's default locale by creating a typeface from a
 * family name in normal style.
 */
package com.norletor.kappiq.ui;

import android.graphics.Typeface;

import java.util.Locale;

public class TypefaceProvider {
    private static final String LOCALE_CHINESE_SIMPLIFIED = "zh_CN";
    private static final String LOCALE_CHINESE_TRADITIONAL = "zh_TW";
    private static final String VIETNAMESE_LOCALE = "vi_VN";
    private static final String KOREAN_LOCALE = "ko_KR";
    private static final String JAPANESE_LOCALE = "ja_JP";

    public static Typeface handwriting() {
        // Locale.toString gives the language and country joined by an underscore, such as zh_CN.
        // The equals checks are exact, so a locale with a script or variant (zh_CN_#Hans) or a
        // different country (zh_HK) matches none of them and takes the last family.
        final String defaultLocaleStr = Locale.getDefault().toString();
        Typeface typeface;

        if (defaultLocaleStr.equals(LOCALE_CHINESE_SIMPLIFIED)) {
            typeface = Typeface.create("ProximaNova-Regular", Typeface.NORMAL);
        } else if (defaultLocaleStr.equals(LOCALE_CHINESE_TRADITIONAL)) {
            typeface = Typeface.create("dfgirlhk-w7", Typeface.NORMAL);
        } else if (VIETNAMESE_LOCALE.equals(defaultLocaleStr)) {
            typeface = Typeface.create("patrick-hand-reg", Typeface.NORMAL);
        } else if (JAPANESE_LOCALE.equals(defaultLocaleStr)) {
            typeface = Typeface.create("mitimasu", Typeface.NORMAL);
        } else if (KOREAN_LOCALE.equals(defaultLocaleStr)) {
            typeface = Typeface.create("HUHome132", Typeface.NORMAL);
        } else {
            typeface = Typeface.create("verveine_w_rg", Typeface.NORMAL);
        }

        return typeface;
    }
}
