/*
 * Reads the time of the last user activity from PowerManager through a method looked up by
 * reflection, and hands it synchronously to the single listener set through
 * setLastUserActivityTimeListener. The lookup happens once, when the class loads; each request
 * then invokes the method on the PowerManager fetched in the constructor. When the service, the
 * method or the call is unavailable, the failure is logged and the listener either receives
 * nothing or receives -1.
 */
package com.norletor.kappiq.ui.common.managers;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.norletor.kappiq.ui.common.listeners.ILastUserActivityTimeListener;

import java.lang.reflect.Method;

public class UserInteractionManager implements IUserInteractionManager {
    private static final String TAG = "UserInteractionManager";
    /**
     * Null when the lookup failed; getLastUserActivity then returns -1 without trying the call.
     */
    private static final Method getLastUserActivityMethod;

    private ILastUserActivityTimeListener mListener;

    private final PowerManager mPowerManager;

    // The method is hidden in the public SDK, so it is looked up by reflection.
    static {
        Method method = null;
        try {
            method = PowerManager.class.getMethod("getLastUserActivityTime");
        } catch (NoSuchMethodException err) {
            Log.e(TAG, "Failed get method PowerManager.getLastUserActivityTime(): ", err);
        }
        getLastUserActivityMethod = method;
    }

    public UserInteractionManager(Context context) {
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (mPowerManager == null) {
            Log.e(TAG, "Failed to get power service");
        }
    }

    @Override
    public void requestLastUserActivityTime() {
        PowerManager powerManager = mPowerManager;
        if (powerManager == null) {
            Log.w(TAG, "Power service is null");
            return;
        }

        // With no listener set, the request is dropped and nothing is read.
        if (mListener != null) {
            long lastUserActivityTime = getLastUserActivity(powerManager);
            mListener.onReceivedLastUserActivityTime(lastUserActivityTime);
        }
    }

    @Override
    public void setLastUserActivityTimeListener(ILastUserActivityTimeListener listener) {
        mListener = listener;
    }

    private static long getLastUserActivity(PowerManager powerManager) {
        // Default result when the method is missing or the invocation throws a reflective
        // exception.
        long lastUserActivityTime = -1;
        if (getLastUserActivityMethod != null) {
            try {
                // The cast unboxes the Long result, invoking the method on the PowerManager passed
                // in.
                lastUserActivityTime = (long)getLastUserActivityMethod.invoke(powerManager);
            } catch (ReflectiveOperationException err) {
                Log.e(TAG, "Failed call method PowerManager.getLastUserActivityTime(): ", err);
            }
        } else {
            Log.w(TAG, "Method PowerManager.getLastUserActivityTime() not found");
        }
        return lastUserActivityTime;
    }
}
