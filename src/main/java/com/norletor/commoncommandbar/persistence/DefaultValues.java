/*
 * Works out the bar's startup defaults, whether it is visible and which theme it uses, from
 * manifest meta-data. The meta-data comes from the application and, when the context is an
 * Activity, from that activity. Both values are resolved once in the constructor and then only
 * read through the getters. A missing or unrecognised value falls back to visible and
 * "CCBThemeDark".
 */
package com.norletor.commoncommandbar.persistence;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.norletor.commoncommandbar.ipc.IPCValues;
import com.norletor.commoncommandbar.themes.ThemeValues;

import java.util.Locale;

public class DefaultValues {
    private final static String TAG = "DefaultValues";
    private final static String CCB_METADATA_BEHAVIOR = "com.norletor.commoncommandbar.behavior";
    private final static String CCB_METADATA_THEME = "com.norletor.commoncommandbar.theme";
    private String theme;
    private boolean visibile;

    /**
     * Both bundles are read before resolving, and either one may be null; the resolvers treat null
     * as absent.
     */
    public DefaultValues(Context context) {
        Bundle appMetaData = getAppMetaData(context);
        Bundle activityMetaData = getActivityMetaData(context);
        visibile = getVisibility(appMetaData, activityMetaData);
        theme = getTheme(appMetaData, activityMetaData);
        Log.d(TAG, "Defaults: visibility = " + visibile + " theme = " + theme);
    }

    public String getTheme() {
        return theme;
    }

    public boolean isVisibile() {
        return visibile;
    }

    /**
     * Looks up the package of the application context. A failed lookup is logged and yields null,
     * which is handled the same as having no meta-data.
     */
    private Bundle getAppMetaData(Context context) {
        try {
            Context applicationContext = context.getApplicationContext();
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    applicationContext.getPackageName(),
                    PackageManager.GET_META_DATA);
            return ai.metaData;
        } catch (PackageManager.NameNotFoundException e) {
           Log.e(TAG, e.toString());
        }
        return null;
    }

    private Bundle getActivityMetaData(Context context) {
        Activity activity;
        // For a non-Activity context only application meta-data can apply.
        if (context instanceof Activity) {
            activity = (Activity)context;
        } else {
            return null;
        }
        try {
            ActivityInfo ai = activity.getPackageManager().getActivityInfo(
                    activity.getComponentName(), PackageManager.GET_META_DATA);
            return ai.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
        }
        return null;
    }

    // Activity meta-data takes precedence over application meta-data
    private String getMetaDataValue(Bundle appMetaData, Bundle activityMetaData, String tag) {
        if (activityMetaData != null) {
            if (activityMetaData.containsKey(tag)) {
                return activityMetaData.getString(tag);
            }
        }
        if (appMetaData != null) {
            if (appMetaData.containsKey(tag)) {
                return appMetaData.getString(tag);
            }
        }
        return null;
    }

    /**
     * Visible unless the behavior value equals the HIDE constant's name, ignoring case. Example:
     * "hide" becomes "HIDE" and gives false, while "show" or a missing key gives true.
     */
    private boolean getVisibility(Bundle appMetaData, Bundle activityMetaData) {
        try {
            String behavior = getMetaDataValue(appMetaData, activityMetaData,
                    CCB_METADATA_BEHAVIOR);
            if (behavior != null) {
                // Locale.ENGLISH keeps upper-casing independent of the device locale, which could
                // otherwise map letters such as i differently.
                return !behavior.toUpperCase(Locale.ENGLISH).equals(
                        IPCValues.BehaviorManifestValues.HIDE.name());
            }
        } catch (IllegalArgumentException iae) {
            Log.e(TAG, iae.toString());
        } catch (NullPointerException npe) {
            Log.e(TAG, npe.toString());
        }
        return true;
    }

    /**
     * The value is upper-cased and looked up in standartThemesFromManifest, and the mapped theme
     * name is returned. An empty, missing or unmapped value falls through to "CCBThemeDark".
     */
    private String getTheme(Bundle appMetaData, Bundle activityMetaData) {
        try {
            String theme = getMetaDataValue(appMetaData, activityMetaData, CCB_METADATA_THEME);
            if (!TextUtils.isEmpty(theme)) {
                theme = theme.toUpperCase(Locale.ENGLISH);
                if (ThemeValues.standartThemesFromManifest.containsKey(theme)) {
                    return ThemeValues.standartThemesFromManifest.get(theme);
                }
            }
        } catch (IllegalArgumentException exception) {
            Log.e(TAG, exception.toString());
        } catch (NullPointerException npe) {
            Log.e(TAG, npe.toString());
        }
        return "CCBThemeDark";
    }
}
