package com.norletor.settingsprovider.lockdown.storage;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Where the lockdown state is kept.
 */
public interface ILockdownStorage {
    String getString(ContentResolver resolver, String key);

    boolean getBoolean(ContentResolver resolver, String key);

    boolean putString(ContentResolver resolver, String key, String value);

    boolean putBoolean(ContentResolver resolver, String key, boolean value);

    Uri getChangeUri(String key);
}
