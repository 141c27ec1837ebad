package com.norletor.commonframework.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * Reads values of the board's advanced settings provider, where each setting is its own URI
 * with the key as the last path segment and the value in the "value" column.
 */
public final class AdvancedSettings {
    private static final String TAG = "AdvancedSettings";
    private static final Uri CONTENT_URI = Uri.parse("content://smart.settings.advanced.AdvancedSettingsProvider");
    private static final String SHARE_DATA_USAGE_KEY = "Share data usage";
    private static final String VALUE_COLUMN = "value";

    private AdvancedSettings() {
    }

    /**
     * The default is returned when the provider, the row or the value is missing.
     */
    public static boolean isShareDataUsageEnabled(Context context, boolean defaultValue) {
        String value = getString(context, SHARE_DATA_USAGE_KEY);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    private static String getString(Context context, String key) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Uri.withAppendedPath(CONTENT_URI, key), null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(VALUE_COLUMN);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to read advanced setting " + key, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
