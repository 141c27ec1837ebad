package com.norletor.commonframework.provider;

import android.content.Context;

import com.norletor.bindings.magicmarker.utils.iQAdvancedSettingsProvider;

/**
 * Reads values of the board's advanced settings provider, where each setting is its own URI
 * with the key as the last path segment and the value in the "value" column.
 */
public final class AdvancedSettings {
    private static final String SHARE_DATA_USAGE_KEY = "Share data usage";

    private AdvancedSettings() {
    }

    /**
     * The default is returned when the provider, the row or the value is missing.
     */
    public static boolean isShareDataUsageEnabled(Context context, boolean defaultValue) {
        return new iQAdvancedSettingsProvider(context).getBooleanSetting(SHARE_DATA_USAGE_KEY, defaultValue);
    }
}
