package com.norletor.commonframework.metrics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the client of the board's analytics (metrics) service. Events and super properties
 * are kept in memory and logged; nothing is sent anywhere.
 */
public class EventManager {
    private static final String TAG = "EventManager";
    private static EventManager sInstance;

    private final Context mContext;
    private final List<Bundle> mPendingEvents = new ArrayList<>();
    private final Map<String, Object> mSuperProperties = new LinkedHashMap<>();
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

    public synchronized void registerSuperProperty(Context context, Bundle properties) {
        try {
            JSONObject json = new JSONObject(properties.getString("json_to_string"));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                mSuperProperties.put(key, json.get(key));
            }
        } catch (JSONException | NullPointerException e) {
            Log.e(TAG, "registerSuperProperty: bad properties " + properties, e);
        }
    }

    public synchronized void unregisterSuperProperty(Context context, String key) {
        mSuperProperties.remove(key);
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
