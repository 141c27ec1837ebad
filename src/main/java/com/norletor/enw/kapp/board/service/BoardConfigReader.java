/*
 * Reads boolean board options from a settings content provider, where each option has its own URI
 * made of the base URI plus the option key. queryBooleanOption reads the "value" column of the
 * first row and parses it. It falls back to a per-option default when the cursor is null, has no
 * rows or lacks that column. Sharing-disabled defaults to false, while whiteboard saving and
 * Bluetooth services default to true.
 */
package com.norletor.enw.kapp.board.service;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class BoardConfigReader {

    private static final String BASE_URI = "content://smart.settings.advanced.AdvancedSettingsProvider";
    private static final String DISABLE_SHARING_KEY = "Disable Remote Sharing";
    private static final Uri DISABLE_SHARING_URI =
            Uri.parse(BASE_URI + "/" + DISABLE_SHARING_KEY);
    private static final String ENABLE_SAVING_WHITEBOARDS_KEY = "Saving whiteboards";
    /**
     * Public, unlike the sharing URI, so other code can refer to the same option URI.
     */
    public static final Uri ENABLE_SAVING_WHITEBOARDS_URI =
            Uri.parse(BASE_URI + "/" + ENABLE_SAVING_WHITEBOARDS_KEY);
    private static final String BT_SERVICES_KEY = "Whiteboard Bluetooth Services";
    public static final Uri ENABLE_BT_SERVICES_URI =
            Uri.parse(BASE_URI + "/" + BT_SERVICES_KEY);
    private static final String TAG = BoardConfigReader.class.getSimpleName();
    private final ContentResolver resolver;
    private static final boolean DEFAULT_SHARING_DISABLED = false;
    private static final String AUTHORITY = "smart.settings.advanced.AdvancedSettingsProvider";
    private static final String VALUE_KEY = "value";

    public BoardConfigReader(ContentResolver resolver) {
        this.resolver = resolver;
    }

    public boolean querySharingDisabled() {
        return queryBooleanOption(DISABLE_SHARING_URI, DEFAULT_SHARING_DISABLED);
    }

    public boolean querySavingWhiteboardsEnabled() {
        return queryBooleanOption(ENABLE_SAVING_WHITEBOARDS_URI, true);
    }

    public boolean queryBtServicesEnabled() {
        // Bluetooth services default to enabled, as saving whiteboards does.
        return queryBooleanOption(ENABLE_BT_SERVICES_URI, true);
    }

    private boolean queryBooleanOption(Uri optionUri, boolean defaultValue) {
        // Six-argument query with null projection, selection, arguments, sort order and
        // cancellation signal, which asks for all columns of the option URI.
        final Cursor c = resolver.query(optionUri, null, null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    final int index = c.getColumnIndex(VALUE_KEY);
                    if (index >= 0) {
                        // parseBoolean gives true only for "true" in any case, so a present value
                        // such as "1" or "yes", or a null string, yields false rather than the
                        // default.
                        return Boolean.parseBoolean(c.getString(index));
                    }
                }
            } finally {
                // Runs on every path out of the try, including the early return, so the cursor is
                // always closed.
                c.close();
            }
        }
        // Reached when the cursor is null, has no rows, or has no "value" column.
        Log.w(TAG, "Failed query option: " + optionUri + ", return default value");
        return defaultValue;
    }
}
