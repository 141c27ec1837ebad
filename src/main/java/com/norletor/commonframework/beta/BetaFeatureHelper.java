package com.norletor.commonframework.beta;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

/**
 * Reads beta-feature states from the system updater's beta-features provider. A feature is in
 * beta while the provider has a row for it; the row's "enabled" column tells whether it is on.
 */
public final class BetaFeatureHelper {
    private static final String TAG = "BetaFeatureHelper";
    private static final Uri FEATURES_URI = Uri.parse("content://com.norletor.kappsystemupdater.beta/features");
    private static final String COLUMN_ENABLED = "enabled";

    private BetaFeatureHelper() {
    }

    public static boolean isFeatureEnabled(Context context, String feature) {
        Boolean enabled = queryFeature(context, feature);
        return enabled != null && enabled;
    }

    /**
     * Reports the feature's state on the handler now and again whenever the provider reports a
     * change to it.
     */
    public static void observeFeature(final Context context, final String feature, Handler handler, final IBetaFeatureObserver observer) {
        final Uri uri = Uri.withAppendedPath(FEATURES_URI, feature);
        final Runnable report = new Runnable() {
            @Override
            public void run() {
                Boolean enabled = queryFeature(context, feature);
                observer.onBetaFeatureState(feature, enabled != null, enabled != null && enabled);
            }
        };
        context.getContentResolver().registerContentObserver(uri, false, new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                report.run();
            }
        });
        handler.post(report);
    }

    /**
     * Null when the feature is not a beta feature or the provider is absent.
     */
    private static Boolean queryFeature(Context context, String feature) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Uri.withAppendedPath(FEATURES_URI, feature), new String[]{COLUMN_ENABLED}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return Boolean.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN_ENABLED)));
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to query beta feature " + feature, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
