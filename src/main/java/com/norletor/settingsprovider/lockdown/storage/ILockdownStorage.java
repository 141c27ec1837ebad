package com.norletor.settingsprovider.lockdown.storage;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Where the lockdown state is kept. A boolean is stored as "1" or "0", as Settings.putInt does;
 * a missing or unparsable value reads as false.
 */
public interface ILockdownStorage {
    String getString(ContentResolver resolver, String key);

    boolean putString(ContentResolver resolver, String key, String value);

    Uri getChangeUri(String key);

    default boolean getBoolean(ContentResolver resolver, String key) {
        try {
            return Integer.parseInt(getString(resolver, key)) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    default boolean putBoolean(ContentResolver resolver, String key, boolean value) {
        return putString(resolver, key, value ? "1" : "0");
    }
}
