/*
 * Tracks beta feature status held by another app's content provider. register installs a broadcast
 * receiver, a background HandlerThread and a main-looper Handler; each feature-updated broadcast,
 * or a direct requestFeatureInfo call, queues a provider query on the background thread, and the
 * first row's result is posted to the main thread, which stores it in featuresCache and calls the
 * single listener. All of this is static state, so register must run before requestFeatureInfo,
 * and only one registration can exist until unregister.
 */
package com.norletor.settingsprovider.betafeatures;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

/**
 * Helper class to access Beta Feature status provided by kAPPSystemUpdater
 */
public class SettingsBetaFeatures {

    private static final String TAG = "SettingsBetaFeatures";
    private static final String AUTHORITY = "com.norletor.kappsystemupdater.beta";
    private static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    private static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "features");
    private static final String ACTION_FEATURE_UPDATED = "com.norletor.kappsystemupdater.BETA_FEATURES_UPDATED";
    private static final String EXTRA_FEATURE_NAME = "extras_beta_feature_name";

    private static final String COLUMN_FEATURE = "feature";
    private static final String COLUMN_ENABLED = "enabled";
    private static final String COLUMN_RESTART = "need_restart";

    /**
     * Projection for the query; feature is requested, but only enabled and need_restart are read.
     */
    private static final String[] sColumnsArray = new String[] {
            COLUMN_FEATURE,
            COLUMN_ENABLED,
            COLUMN_RESTART};

    /**
     * Set by register and cleared by unregister, so both use it as the registration flag.
     */
    private static BroadcastReceiver featureChangeBroadcastReceiver;
    private static SettingsBetaFeaturesListener settingsBetaFeaturesListener;
    private static HandlerThread handlerThread;
    private static Handler bgHandler;
    private static Handler uiHandler;
    /**
     * Written on the main thread and read from any caller, so every access synchronizes on the map
     * itself.
     */
    private static HashMap<String, Boolean> featuresCache = new HashMap<>();

    public interface SettingsBetaFeaturesListener {
        void onBetaFeatureResolved(String feature, boolean enabled, boolean restart);
    }

    /**
     * Register a SettingsBetaFeaturesListener that will be invoked to communicate the feature status
     */
    public static boolean register(final Context context, final SettingsBetaFeaturesListener listener) {
        if (listener == null) {
            Log.e(TAG, "Empty listener not allowed");
            return false;
        }

        // A second register is refused without replacing the listener, so callers must unregister
        // first.
        if (SettingsBetaFeatures.featureChangeBroadcastReceiver != null) {
            Log.w(TAG, "Already registered");
            return false;
        }

        Log.d(TAG, "register");
        SettingsBetaFeatures.featureChangeBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String feature = intent.getStringExtra(EXTRA_FEATURE_NAME);
                Log.d(TAG, "Feature changed " + feature);

                // The feature name comes from the broadcast extra and is queried with the
                // receiver's context.
                requestFeatureInfo(context, feature);
            }
        };
        SettingsBetaFeatures.settingsBetaFeaturesListener = listener;

        // Provider queries run on this thread so they stay off the main thread; results come back
        // through uiHandler.
        SettingsBetaFeatures.handlerThread = new HandlerThread("SettingsBetaFeaturesThread");
        SettingsBetaFeatures.handlerThread.start();
        SettingsBetaFeatures.bgHandler = new Handler(SettingsBetaFeatures.handlerThread.getLooper());
        SettingsBetaFeatures.uiHandler = new Handler(Looper.getMainLooper());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_FEATURE_UPDATED);
        context.registerReceiver(SettingsBetaFeatures.featureChangeBroadcastReceiver, intentFilter);
        return true;
    }

    /*
    * undo the effects of register()
    * */
    public static boolean unregister(Context context) {
        if (SettingsBetaFeatures.featureChangeBroadcastReceiver == null) {
            Log.w(TAG, "Nothing registered");
            return false;
        }

        Log.d(TAG, "unregister");

        // Clearing the listener makes later requestFeatureInfo calls return early; quitSafely
        // still lets queries that are already due run, but their callbacks find no listener.
        context.unregisterReceiver(SettingsBetaFeatures.featureChangeBroadcastReceiver);
        SettingsBetaFeatures.featureChangeBroadcastReceiver = null;
        SettingsBetaFeatures.settingsBetaFeaturesListener = null;
        SettingsBetaFeatures.bgHandler.removeCallbacks(null);
        SettingsBetaFeatures.handlerThread.quitSafely();
        SettingsBetaFeatures.uiHandler.removeCallbacks(null);
        return true;
    }

    /**
     * Request to the underlying provider the current feature status.
     * Note: To receive the listener callback, register() must be called first.
     * @param feature the feature name
     */
    public static void requestFeatureInfo(final Context context, final String feature) {
        // Both are set only by register, so a request made before it, or after unregister clears
        // the listener, is dropped with an error log.
        if (settingsBetaFeaturesListener == null || bgHandler == null) {
            Log.e(TAG, "No listener received");
            return;
        }

        bgHandler.post(new Runnable() {
            @Override
            public void run() {
                queryFeatureInfo(context, feature);
            }
        });
    }

    public static boolean getCachedFeatureEnabled(String feature) {
        synchronized (featuresCache) {
            // Unknown features read as false; a stored value stays until a later resolution or
            // enableFeatureForTesting overwrites it.
            if (featuresCache.containsKey(feature))
                return featuresCache.get(feature);
            return false;
        }
    }

    /**
     * Cache this feature as enabled for subsequent calls to getCachedFeatureEnabled
     */
    public static void enableFeatureForTesting(String feature) {
        synchronized (featuresCache) {
            featuresCache.put(feature, true);
        }
    }

    private static void queryFeatureInfo(Context context, String feature) {
        Cursor c = null;
        try {
            Uri uri = Uri.withAppendedPath(SettingsBetaFeatures.CONTENT_URI, feature);
            ContentResolver cr = context.getContentResolver();

            c = cr.query(uri, sColumnsArray, null, null, null);
            if (c != null) {
                // Only the first row is used; an empty or null cursor produces no callback.
                if (c.moveToFirst()) {
                    Boolean retrievedEnabled;
                    Boolean retrievedNeedRestart;

                    // Boolean.valueOf turns the column text into true only for "true", ignoring
                    // case; any other text, or null, becomes false.
                    retrievedEnabled = Boolean.valueOf(c.getString(c.getColumnIndex(COLUMN_ENABLED)));
                    retrievedNeedRestart = Boolean.valueOf(c.getString(c.getColumnIndex(COLUMN_RESTART)));

                    if (retrievedEnabled != null && retrievedNeedRestart != null) {
                        notifyFeatureListener(feature, retrievedEnabled.booleanValue(), retrievedNeedRestart.booleanValue());
                    }
                }
            }
        } finally {
            // Failures while closing are ignored so they cannot replace an exception thrown by the
            // query.
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private static void notifyFeatureListener(final String feature, final boolean enabled, final boolean restart) {
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is read when the runnable runs, so a result that arrives after
                    // unregister still updates the cache but calls no one.
                    SettingsBetaFeaturesListener l = settingsBetaFeaturesListener;

                    synchronized (featuresCache) {
                        featuresCache.put(feature, enabled);
                    }
                    if (l != null) {
                        l.onBetaFeatureResolved(feature, enabled, restart);
                    }
                }
            });
        }
    }
}
