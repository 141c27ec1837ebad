/*
 * Backs ILockdownStorage with Settings.Global: each method passes the key straight to the matching
 * Settings.Global call, so the lockdown flag is one value for all users and its changes are
 * watched through its Settings.Global URI.
 */
package com.norletor.settingsprovider.lockdown.storage;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.Settings;

/**
 * Keeps the lockdown state in Settings.Global, which every user of the board shares.
 */
public class GlobalLockdownStorage implements ILockdownStorage {
    @Override
    public String getString(ContentResolver resolver, String key) {
        return Settings.Global.getString(resolver, key);
    }

    @Override
    public boolean putString(ContentResolver resolver, String key, String value) {
        return Settings.Global.putString(resolver, key, value);
    }

    @Override
    public Uri getChangeUri(String key) {
        return Settings.Global.getUriFor(key);
    }
}
