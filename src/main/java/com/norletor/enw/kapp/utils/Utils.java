/*
 * Announces a newly stored entry to the home screen by broadcasting its id, name, source app and
 * path as intent extras.
 */
package com.norletor.enw.kapp.utils;

import android.content.Context;
import android.content.Intent;

public final class Utils {
    private static final String NEW_FILE_INTENT = "com.norletor.homescreen.NEW_KAPP_FILE";

    private static final String EXTRA_ID = "EntryId";
    private static final String EXTRA_NAME = "Name";
    private static final String EXTRA_APP_SOURCE = "AppSource";
    private static final String EXTRA_PATH = "Path";

    private Utils() {
    }

    /**
     * entryId is stored as a long extra, so a receiver that reads it as an int gets the default
     * value instead.
     */
    public static void sendIntentWithEntryData(Context context, long entryId, String entryName, String appSource, String path) {
        Intent storageIntent = new Intent(NEW_FILE_INTENT);
        storageIntent.putExtra(EXTRA_ID, entryId);
        storageIntent.putExtra(EXTRA_NAME, entryName);
        storageIntent.putExtra(EXTRA_APP_SOURCE, appSource);
        storageIntent.putExtra(EXTRA_PATH, path);
        context.sendBroadcast(storageIntent);
    }

}
