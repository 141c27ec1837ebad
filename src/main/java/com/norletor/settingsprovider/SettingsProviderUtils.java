/*
 * Static helpers for a settings provider: they copy values into ContentValues by their runtime
 * type, strip a dotted key prefix, rewrite content URIs to carry a user id, read cursor columns as
 * typed objects, and check network, user and broadcast state.
 */
package com.norletor.settingsprovider;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Process;
import android.os.UserHandle;
import android.text.TextUtils;

import com.norletor.settingsprovider.contracts.SettingsContract;

import java.util.Set;

public abstract class SettingsProviderUtils {

    /**
     * Not final, so isDefaultUser compares against whatever value this holds at call time.
     */
    public static int DEFAULT_USER_ID = 0;

    /**
     * Keeps only keys under the prefix and drops that prefix; a missing trailing dot is added
     * first, so prefix "wifi" turns key "wifi.enabled" into "enabled", while "wifikey" is skipped.
     */
    public static ContentValues splitByPrefix(ContentValues contentValues, String prefix) {
        if (!prefix.endsWith(".")) {
            prefix += ".";
        }

        ContentValues result = new ContentValues();
        Set<String> keys = contentValues.keySet();

        for (String key : keys) {
            if (key.startsWith(prefix)) {
                String value = key.substring(prefix.length());
                putObjecteIntoContentValues(result, contentValues.get(key), value);
            }
        }

        return result;
    }

    public static ContentValues buildFieldContentValues(Object value) {
        ContentValues result = new ContentValues();
        putObjecteIntoContentValues(result, value, SettingsContract.COLUMN_SETTINGS_VALUE);
        return result;
    }

    /**
     * Picks the ContentValues overload from the value's runtime type; anything other than Integer,
     * Long or Boolean goes through the String overload, so it must be a String or null.
     */
    private static void putObjecteIntoContentValues(ContentValues contentValues, Object value, String key) {
        if (value instanceof Integer) {
            contentValues.put(key, (Integer)value);
        } else if (value instanceof Long) {
            contentValues.put(key, (Long)value);
        } else if (value instanceof Boolean) {
            contentValues.put(key, (Boolean)value);
        } else {
            contentValues.put(key, (String)value);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        boolean result = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // No active network gives null, which counts as unavailable; a network that is still
        // connecting counts as available.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            result = true;
        }

        return result;
    }

    public static void refreshUI(Context context) {
        Intent i = new Intent("norletor.action.common_settings_ui.update_headers");
        context.sendBroadcast(i);
    }

    public static boolean isCurrentUser(int userId) {
        UserHandle userHandle = Process.myUserHandle();
        // Compares the hash code of this process's UserHandle with the given id.
        return userHandle.hashCode() == userId;
    }

    public static boolean isDefaultUser() {
        return isCurrentUser(DEFAULT_USER_ID);
    }

    /**
     * Add user_id@ in front of the provider authority if not yet exists
     * @param uri Uri to process
     * @param targetUserId Target user id
     * @return modified uri
     */
    public static Uri updateUriForUser(Uri uri, int targetUserId) {
        if (TextUtils.isEmpty(uri.getUserInfo()))
            return uri.buildUpon().encodedAuthority(targetUserId + "@" + uri.getEncodedAuthority()).build();
        return uri;
    }

    public static Object readTypeFromCursor(Cursor c, FieldInfo.Type type, int columnIdx) {
        int cursorColumnType;
        String stringValue;

        // A declared type wins over the column's storage type; Boolean parses the stored text, so
        // only "true" in any case yields true, and SQL NULL yields null.
        if (type != null) {
            switch (type) {
                case Number:
                    return c.getLong(columnIdx);

                case Boolean:
                    stringValue = c.getString(columnIdx);
                    if (stringValue == null)
                        return null;
                    return Boolean.valueOf(stringValue);

                case String:
                    return c.getString(columnIdx);
            }
        }

        // Reached when type is null or not one of the three cases above; integer columns come back
        // as Integer, float columns as Float, and everything else through getString.
        cursorColumnType = c.getType(columnIdx);
        switch (cursorColumnType) {
            case Cursor.FIELD_TYPE_INTEGER:
                return c.getInt(columnIdx);

            case Cursor.FIELD_TYPE_FLOAT:
                return c.getFloat(columnIdx);
        }

        return c.getString(columnIdx);
    }
}
