/*
 * Reads and writes lockdown state (a key alias, a key hash and a Wi-Fi flag) through one static
 * ILockdownStorage that defaults to GlobalLockdownStorage. Lockdown counts as active only when
 * both alias and hash are non-empty. migrateToMultiUser copies values from SecuredLockdownStorage
 * and a private preferences file into the current storage, then clears the old copies.
 */
package com.norletor.settingsprovider.lockdown;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.norletor.settingsprovider.SettingsProviderUtils;
import com.norletor.settingsprovider.lockdown.storage.GlobalLockdownStorage;
import com.norletor.settingsprovider.lockdown.storage.ILockdownStorage;
import com.norletor.settingsprovider.lockdown.storage.SecuredLockdownStorage;

public class LockdownSharedData {
    private static final String TAG = "LockdownSharedData";

    // Lockdown
    private static final String LOCKDOWN_KEY_ALIAS_NAME = "LOCKDOWN_KEY_ALIAS_NAME";
    private static final String LOCKDOWN_KEY_HASH_DATA = "LOCKDOWN_KEY_HASH_DATA";
    private static final String LOCKDOWN_WIFI_ENABLED = "LOCKDOWN_WIFI_ENABLED";

    public static final String START_LOCKDOWN_INTENT_ACTION = "norletor.action.common_settings_ui.start_lockdown";
    public static final String LOCKDOWN_CHANGE_INTENT_ACTION = "norletor.action.common_settings_ui.lockdown_change";

    // USB Unmount
    public static final String USB_UNMOUNT_INTENT_ACTION = "norletor.action.common_settings.unmount_usb";
    public static final String USB_UNMOUNT_PATH_EXTRA = "storage";
    public static final String USB_UNMOUNT_RESULT_INTENT_ACTION = "norletor.action.common_settings.unmount_usb_result";
    public static final String USB_UNMOUNT_RESULT_EXTRA = "result";

    // Multi-user
    private static final String WIFI_ENABLEN_ON_LOCKDOWN = "wifi_enabled_on_lockdown";

    /**
     * Shared by every method here; setupStorageForTesting swaps it for all later calls in the
     * process.
     */
    private static ILockdownStorage lockdownStorage = new GlobalLockdownStorage();

    public static void setupStorageForTesting() {
        lockdownStorage = new SecuredLockdownStorage();
    }

    public static String getLockdownKeyAliasName(Context context) {
        return lockdownStorage.getString(context.getContentResolver(), LOCKDOWN_KEY_ALIAS_NAME);
    }

    public static String getLockdownKeyHashData(Context context) {
        return lockdownStorage.getString(context.getContentResolver(), LOCKDOWN_KEY_HASH_DATA);
    }

    public static boolean getLockdownWifiEnabled(Context context) {
        return lockdownStorage.getBoolean(context.getContentResolver(), LOCKDOWN_WIFI_ENABLED);
    }

    public static boolean setLockdownWifiEnabled(Context context, boolean enabled) {
        return lockdownStorage.putBoolean(context.getContentResolver(), LOCKDOWN_WIFI_ENABLED, enabled);
    }

    public static boolean setLockdownKey(Context context, String aliasName, String hashData) {
        // The hash is written only if the alias write succeeds; if the hash write fails, the alias
        // stays stored, and isLocked still reports unlocked.
        return lockdownStorage.putString(context.getContentResolver(), LOCKDOWN_KEY_ALIAS_NAME, aliasName) &&
                lockdownStorage.putString(context.getContentResolver(), LOCKDOWN_KEY_HASH_DATA, hashData);
    }

    public static Uri getLockdownChangeUri() {
        // Observers are pointed at the hash key, the second value that setLockdownKey writes.
        return lockdownStorage.getChangeUri(LOCKDOWN_KEY_HASH_DATA);
    }

    public static boolean isLocked(Context context) {
        return !TextUtils.isEmpty(getLockdownKeyAliasName(context)) &&
               !TextUtils.isEmpty(getLockdownKeyHashData(context));
    }

    public static boolean migrateToMultiUser(Context context) {
        // Runs only for the default user, reading the old values from secured storage and from a
        // preferences file named after TAG.
        if (!SettingsProviderUtils.isDefaultUser())
            return false;

        ILockdownStorage localStorage = new SecuredLockdownStorage();
        String lockdownKeyAlias = localStorage.getString(context.getContentResolver(), LOCKDOWN_KEY_ALIAS_NAME);
        String lockdownKeyHash = localStorage.getString(context.getContentResolver(), LOCKDOWN_KEY_HASH_DATA);
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        boolean wifiEnabled = prefs.getBoolean(WIFI_ENABLEN_ON_LOCKDOWN, false);

        // With no complete old key there is nothing to migrate, and the old data, including the
        // Wi-Fi preference, is left in place.
        if (TextUtils.isEmpty(lockdownKeyAlias) || TextUtils.isEmpty(lockdownKeyHash)) {
            return false;
        }

        // If the current storage already holds a lock, its values are kept and the old copies are
        // only cleared.
        if (!isLocked(context)) {
            setLockdownWifiEnabled(context, wifiEnabled);
            // A failed write returns before cleanup, so the old data survives for another attempt.
            if (!setLockdownKey(context, lockdownKeyAlias, lockdownKeyHash)) {
                return false;
            }
        }

        // Cleanup old data
        localStorage.putString(context.getContentResolver(), LOCKDOWN_KEY_ALIAS_NAME, null);
        localStorage.putString(context.getContentResolver(), LOCKDOWN_KEY_HASH_DATA, null);
        context.getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE).edit().remove(WIFI_ENABLEN_ON_LOCKDOWN).apply();

        Log.d(TAG, "Lockdown migration complete");
        return true;
    }
}
