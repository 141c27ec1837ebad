/*
 * Holds a single shared instance, built on the application context, that logs each call; while
 * enabled, tracked events pile up in memory until flush logs their count and drops them.
 */
package com.norletor.commonframework.metrics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the client of the board's analytics (metrics) service. Events are kept in memory
 * until flushed and, like super properties, only logged; nothing is sent anywhere.
 */
public class EventManager {
    private static final String TAG = "EventManager";
    private static EventManager sInstance;

    private final Context mContext;
    private final List<Bundle> mPendingEvents = new ArrayList<>();
    private boolean mEnabled = true;
    private boolean mTesting = false;

    private EventManager(Context context) {
        mContext = context;
    }

    public static synchronized EventManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EventManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public synchronized void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public synchronized void setTesting() {
        mTesting = true;
    }

    public synchronized void trackEvent(Context context, Bundle event) {
        if (!mEnabled) {
            return;
        }
        Log.d(TAG, "trackEvent" + (mTesting ? " (testing): " : ": ") + event);
        mPendingEvents.add(event);
    }

    public void registerSuperProperty(Context context, Bundle properties) {
        Log.d(TAG, "registerSuperProperty: " + properties);
    }

    public void unregisterSuperProperty(Context context, String key) {
        Log.d(TAG, "unregisterSuperProperty: " + key);
    }

    public synchronized void flush() {
        Log.d(TAG, "flush: " + mPendingEvents.size() + " events");
        mPendingEvents.clear();
    }

    /**
     * Names of this app; no value is null.
     */
    public Map<String, String> getAppProperties() {
        Map<String, String> properties = new HashMap<>();
        properties.put("App Package", mContext.getPackageName());
        return properties;
    }
}
