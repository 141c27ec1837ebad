package com.norletor.kappiq.analytics;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.ArrayMap;
import android.util.Log;
import android.util.Pair;

import com.norletor.commonframework.metrics.EventManager;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Should be used in order to send events and capture interesting statistics.
 */
public final class MixPanelWrapper {

    private static final String TAG = "MixpanelWrapper";

    /**
     * True only on "userdebug" builds. There, a timed event stopped without a start reports -1
     * instead of 0.
     */
    private static final boolean DEBUG = "userdebug".equals(Build.TYPE);

    /**
     * Start times keyed by event name. A second start for the same name replaces the first, and
     * entries are shared by every caller in the process.
     */
    private static Map<String, Long> timeEvents = new ArrayMap<>();
    /**
     * Null until initializeCommonData runs. Every method that reaches eventManager before then
     * throws NullPointerException.
     */
    private static EventManager eventManager;

    /**
     * Obtains the event manager instance for the current Application Context.
     *
     * @param context application context.
     */
    public static void initializeCommonData(Context context) {
        // The application context is passed on rather than the given one, so a short-lived
        // Activity context is not handed to getInstance.
        eventManager = EventManager.getInstance(context.getApplicationContext());
    }

    /**
     * Enables or disables event tracking.
     *
     * @param enable specifies if enable or disable.
     */
    public static void setEnabled(boolean enable) {
        eventManager.setEnabled(enable);
    }

    /**
     * Sets the wrapper to testing state.
     */
    public static void setTesting() {
        eventManager.setTesting();
    }

    /**
     * Triggers a flush call.
     *
     * @param context application context.
     */
    public static void flush(Context context) {
        eventManager.flush();
    }

    /**
     * Track a property-less event with the given name.
     *
     * @param context   application context.
     * @param eventName event name.
     */
    public static void track(Context context, String eventName) {
        // A null context logs and drops the event instead of throwing. eventManager must still be
        // initialized.
        if (context == null) {
            Log.e(TAG, "can not track for null context");
            return;
        }

        JSONObject props = new JSONObject();
        eventManager.trackEvent(context, generateEventData(eventName, props));
    }

    /**
     * Track a property-less event with the given name.
     *
     * @param context    application context.
     * @param eventResId event name as the android string resource.
     */
    public static void track(Context context, int eventResId) {
        if (context == null) {
            Log.e(TAG, "can not track for null context");
            return;
        }

        // getString throws Resources.NotFoundException for an id that is not a string resource.
        String eventName = context.getString(eventResId);
        JSONObject props = new JSONObject();
        eventManager.trackEvent(context, generateEventData(eventName, props));
    }

    /**
     * Track an event with specific properties.
     *
     * @param context         application context.
     * @param eventResId      event name as the android string resource.
     * @param propertyPairIds set of pairs containing property name as the android string resource id and property value.
     */
    @SafeVarargs
    public static void track(Context context, int eventResId, Pair<Integer, Object>... propertyPairIds) {
        if (context == null) {
            Log.e(TAG, "can not track for null context");
            return;
        }

        JSONObject props = new JSONObject();
        // Each key is itself a string resource id. A failing put skips only that property, and a
        // null value leaves the key out.
        for (Pair<Integer, Object> propertyPairId : propertyPairIds) {
            try {
                props.put(context.getString(propertyPairId.first), propertyPairId.second);
            } catch (JSONException e) {
                Log.e(TAG, "Failed append property: ", e);
            }
        }
        // Delegates to the JSONObject overload, which adds the app properties and the timestamp.
        track(context, eventResId, props);
    }

    /**
     * Track an event with specific properties.
     *
     * @param context    application context.
     * @param eventResId event name as the android string resource.
     * @param properties A JSONObject containing the key value pairs of the properties to include in this event.
     */
    public static void track(Context context, int eventResId, JSONObject properties) {
        if (context == null) {
            Log.e(TAG, "can not track for null context");
            return;
        }

        String eventName = context.getString(eventResId);
        eventManager.trackEvent(context, generateEventData(eventName, properties));
    }

    /**
     * Track an event with specific properties.
     *
     * @param context   application context.
     * @param eventName event name.
     * @param props     A JSONObject containing the key value pairs of the properties to include in this event.
     */
    public static void track(Context context, String eventName, JSONObject props) {
        if (context == null) {
            Log.e(TAG, "can not track for null context");
            return;
        }

        eventManager.trackEvent(context, generateEventData(eventName, props));
    }

    /**
     * Track an event with specific properties.
     *
     * @param context   application context.
     * @param eventName event name.
     * @param props     A Map containing the key value pairs of the properties to include in this event.
     */
    public static void track(Context context, String eventName, Map<String, String> props) {
        if (context == null) {
            Log.e(TAG, "can not track for null context");
            return;
        }

        JSONObject propsJson = new JSONObject();
        // props must not be null. A failing entry is skipped on its own.
        for (Map.Entry<String, String> entry : props.entrySet()) {
            try {
                propsJson.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                Log.e(TAG, "Failed append property: ", e);
            }
        }
        eventManager.trackEvent(context, generateEventData(eventName, propsJson));
    }

    /**
     * Registers super properties.
     *
     * @param context    application context.
     * @param properties properties object.
     */
    public static void registerSuperProperty(Context context, JSONObject properties) {
        eventManager.registerSuperProperty(context, generateSuperPropertyData(properties));
    }

    /**
     * Unregisters super properties.
     *
     * @param context application context.
     * @param key     key.
     */
    public static void unregisterSuperProperty(Context context, String key) {
        eventManager.unregisterSuperProperty(context, key);
    }

    /**
     * Start or stop the timer for the event.
     *
     * @param context   application context.
     * @param eventName event name.
     * @param props     properties list.
     * @param isStart   specify if start.
     */
    public static void trackTimeEvent(Context context, String eventName, Map<String, String> props, boolean isStart) {
        if (context == null) {
            Log.e(TAG, "can not track for null context");
            return;
        }
        if (isStart) {
            saveTimeEvent(eventName);
        } else {
            JSONObject propsJson = new JSONObject();
            // Duration is written before the caller's properties, so a caller key named "Duration"
            // overwrites the measured value.
            putDuration(eventName, propsJson);
            try {
                // Unlike track with a Map, the try wraps the whole loop, so the first failing
                // entry stops the remaining ones from being added.
                for (Map.Entry<String, String> entry : props.entrySet()) {
                    propsJson.put(entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed append property: ", e);
            }
            track(context, eventName, propsJson);
        }
    }

    /**
     * Start or stop the timer for the event.
     *
     * @param context    application context.
     * @param eventResId event name as an Android string resource.
     * @param isStart    specify if start.
     */
    public static void trackTimeEvent(Context context, int eventResId, boolean isStart) {
        if (context == null) {
            Log.e(TAG, "can not track for null context");
            return;
        }

        String eventName = context.getString(eventResId);

        if (isStart) {
            saveTimeEvent(eventName);
        } else {
            JSONObject propsJson = new JSONObject();
            putDuration(eventName, propsJson);
            track(context, eventName, propsJson);
        }
    }

    /**
     * Start or stop the timer for the event.
     *
     * @param context   application context.
     * @param eventName event name.
     * @param isStart   specify if start.
     */
    public static void trackTimeEvent(Context context, String eventName, boolean isStart) {
        if (context == null) {
            Log.e(TAG, "can not track for null context");
            return;
        }

        if (isStart) {
            saveTimeEvent(eventName);
        } else {
            JSONObject props = new JSONObject();
            putDuration(eventName, props);
            track(context, eventName, props);
        }
    }

    /**
     * elapsedRealtime is monotonic and counts deep sleep, so wall-clock changes do not distort
     * durations.
     */
    private static void saveTimeEvent(String eventName) {
        timeEvents.put(eventName, SystemClock.elapsedRealtime());
    }

    /**
     * Returns duration in seconds
     *
     * @param eventName event name.
     * @return duration in seconds.
     */
    private static long getEventDuration(String eventName) {
        // Default when no start was saved: -1 on debug builds to flag the unmatched stop, 0
        // otherwise.
        long duration = DEBUG ? -1L : 0L;

        if (timeEvents.containsKey(eventName)) {
            // remove consumes the start, so a second stop without a new start reports the default.
            // toSeconds truncates: 1999 ms gives 1.
            long elapsedRealtime = SystemClock.elapsedRealtime() - timeEvents.remove(eventName);
            duration = TimeUnit.MILLISECONDS.toSeconds(elapsedRealtime);
        }

        return duration;
    }

    /**
     * Add duration parameter to properties list.
     *
     * @param eventName  event name.
     * @param properties properties list.
     */
    private static void putDuration(String eventName, JSONObject properties) {
        try {
            // Always called before the caller's properties are added. The value is whole seconds.
            properties.put("Duration", getEventDuration(eventName));
        } catch (JSONException e) {
            Log.e(TAG, "Failed append property: ", e);
        }
    }

    /**
     * Add application properties to properties list.
     *
     * @param jsonObject properties list.
     */
    private static void putAppProperties(JSONObject jsonObject) {
        Log.d(TAG, "putAppProperties");
        Map<String, String> applicationProperties = eventManager.getAppProperties();
        if (applicationProperties == null) {
            Log.e(TAG, "Failed to put app properties -> applicationProperties is null");
            return;
        }
        for (Map.Entry<String, String> entry : applicationProperties.entrySet()) {
            String key = entry.getKey();
            try {
                String value = entry.getValue();
                // Empty values are left out. A null value throws NullPointerException from
                // isEmpty, which the JSONException catch does not handle.
                if (!value.isEmpty()) {
                    jsonObject.put(entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                Log.e(TAG, "Failed to put app property for: " + key, e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Helper method to add time stamp to the properties list.
     *
     * @param properties list of event's properties.
     * @return {@code true} if timestamp has been successfully added to the given list, otherwise {@code false}.
     */
    private static boolean appendCurrentTimestamp(JSONObject properties) {
        try {
            // Wall-clock milliseconds since the epoch. Unlike Duration, this can jump when the
            // device clock changes.
            properties.put("UTC Event Time", System.currentTimeMillis());
            return true;
        } catch (JSONException ex) {
            Log.e(TAG, "Failed append property timestamp: ", ex);
            return false;
        }
    }

    /**
     * Helper method to generate event data.
     *
     * @param eventName event name.
     * @param properties list of event properties.
     * @return generated event data.
     */
    private static Bundle generateEventData(String eventName, JSONObject properties) {
        Log.i(TAG, "Track MixPanel event: " + eventName);
        // Writes into the caller's JSONObject. App properties overwrite caller keys of the same
        // name, and the timestamp is written last so it wins over both.
        putAppProperties(properties);
        appendCurrentTimestamp(properties);
        Bundle extras = new Bundle();
        // The JSON is serialized here, so changes made to properties after this call are not in
        // the sent event.
        extras.putString("event_name", eventName);
        extras.putString("json_to_string", properties.toString());
        return extras;
    }

    /**
     * Unlike event data, super property data carries only the given JSON, without app properties
     * or a timestamp.
     */
    private static Bundle generateSuperPropertyData(JSONObject properties) {
        Log.i(TAG, "Register super property: " + properties);

        Bundle extras = new Bundle();
        extras.putString("json_to_string", properties.toString());

        return extras;
    }
}
