/*
 * Detects a BSQ panel by querying a settings content provider once and caching the answer for the
 * rest of the process.
 */
package com.norletor.enw.kapp.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class KappIQBoardUtils {

    private static final String TAG = "KappIQBoardUtils";

    private static final int BSQ_PID = 158;

    private static final String AUTHORITY = "com.android.providers.smartsettings";
    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    private static final String PATH_PANEL_PID = "panel_pid";
    private static final Uri PANEL_MODEL_URI = Uri.withAppendedPath(BASE_URI, PATH_PANEL_PID);

    /**
     * Null until the first isBsqPanel call. After that it holds the cached result, which is never
     * reset.
     */
    private static AtomicBoolean sIsBsq;

    public static boolean isBsqPanel(Context context) {

        if (sIsBsq == null) {
            Cursor cursor = null;
            // Stays 0 when the cursor is empty, when the first column is not the expected key, or
            // when the query throws, so any failure is cached as not BSQ.
            int pid = 0;
            try {
                cursor = context.getContentResolver().query(PANEL_MODEL_URI, null, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    // Only the first row is read: column 0 must hold the key name and column 1 the
                    // numeric id.
                    if (cursor.moveToFirst() && PATH_PANEL_PID.equals(cursor.getString(0))) {
                        pid = cursor.getInt(1);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error during query provider!", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            sIsBsq = new AtomicBoolean(pid == BSQ_PID);
        }
        boolean value = sIsBsq.get();

        Log.d(TAG, "isBsqPanel(): " + value);
        return value;
    }

}
