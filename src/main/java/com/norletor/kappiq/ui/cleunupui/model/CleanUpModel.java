/*
 * Reads clean-up options from the board settings provider and supplies fixed clean-up values: the
 * packages to clean, the timer length and tick, and a progress bar duration that can be changed
 * per instance. Each option is a provider row at the base URI plus its key, read from the "value"
 * column.
 */
package com.norletor.kappiq.ui.cleunupui.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

public class CleanUpModel {
    // Provider of the board settings.
    private static final String STRING_URI = "content://" + "smart" + ".settings" + ".advanced." + "AdvancedSettingsProvider";
    private final static Uri URI = Uri.parse("content://" + "smart" + ".settings" + ".advanced." + "AdvancedSettingsProvider");
    public static final String BROWSER_RESET_KEY = "browser_reset_key";
    public static final String OTHER_APP_RESET_KEY = "other_app_reset_key";
    public static final String ENABLE_LIBRARY = "Enable library";
    private final static Uri PICKER_PROVIDER_AUTHORITY = Uri.parse("content://com.android.settings.provider.SMARTPickerProvider");
    private static final String TAG ="CleanUpModel";
    private Context context;
    /**
     * Both timer values are static, so every instance reports the same 120000 ms total and 1000 ms
     * tick.
     */
    private static long timeForTimer = 120000; // 120sec
    private static int timerTick = 1000; // 1 sec

    public static final int DEFAULT_PROGRESS_BAR_TIMER = 4500;
    private static final String NOTEBOOK_PACKAGE = "com.norletor.notebookplayer";
    private static final String HOMESCREEN_PACKAGE = "com.norletor.homescreen";

    /**
     * Set per instance; it starts at 4500 and changes only through setProgressBarTimer.
     */
    private int progressbarTimer = DEFAULT_PROGRESS_BAR_TIMER;

    public CleanUpModel(Context mContext) {
        context = mContext;
    }

    public boolean isBrowserResetEnabled() {

        return readBoolValue(BROWSER_RESET_KEY);
    }

    public boolean isOtherAppResetEnabled() {
        return readBoolValue(OTHER_APP_RESET_KEY);
    }

    /**
     * Returns a new list on each call, so callers may change it freely.
     */
    public ArrayList<String> getPackagesForClean() {
        ArrayList<String> list = new ArrayList<String>();
        list.add(NOTEBOOK_PACKAGE);
        list.add(HOMESCREEN_PACKAGE);
        return list;
    }
    public int getProgressBarTimer() {
        return progressbarTimer;
    }
    public void setProgressBarTimer(int progresBarTimer) {
        this.progressbarTimer = progresBarTimer;
    }
    /**
     * Only the exact text "true" counts as enabled; a missing row or any other text gives false.
     */
    private boolean readBoolValue(String key) {
        Cursor cursor = null;
        boolean value = false;
        try {
            cursor = context.getContentResolver().query(Uri.withAppendedPath(URI, key), null, null, null, null);
            if (cursor!= null && cursor.moveToFirst()) {
                cursor.moveToFirst();
                int keyIndex = cursor.getColumnIndex("value");
                value = (cursor.getString(keyIndex).equals("true"));
            }
        } finally {
            // Closing in finally releases the cursor even if reading the value throws.
            if (cursor!= null) cursor.close();
        }
        return value;
    }

    public boolean isLibraryEnabled() {
        return readBoolValue(ENABLE_LIBRARY);
    }

    public long getTimeForTimer() {
        return timeForTimer;
    }
    public int getTimerTick() {
        return timerTick;
    }
}
