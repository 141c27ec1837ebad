/*
 * Backs ILockdownStorage with Settings.Secure: each method passes the key straight to the matching
 * Settings.Secure call, so the lockdown flag is read and written per user and its changes are
 * watched through its Settings.Secure URI.
 */
package com.norletor.settingsprovider.lockdown.storage;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.Settings;

/**
 * Keeps the lockdown state in Settings.Secure, which is kept for each user.
 */
public class SecuredLockdownStorage implements ILockdownStorage {
    @Override
    public String getString(ContentResolver resolver, String key) {
        return Settings.Secure.getString(resolver, key);
    }

    @Override
    public boolean putString(ContentResolver resolver, String key, String value) {
        return Settings.Secure.putString(resolver, key, value);
    }

    @Override
    public Uri getChangeUri(String key) {
        return Settings.Secure.getUriFor(key);
    }
}
