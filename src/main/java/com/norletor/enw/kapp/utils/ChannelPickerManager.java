/*
 * Broadcasts show or hide requests for the system channel picker and remembers the last requested
 * state in a static flag. Callers use enablePicker and disablePicker. Both route through
 * setPickerActive, which picks the intent format by panel type, and update the flag only after
 * sending. The flag starts true and records only what this class last sent, not what the receiver
 * did.
 */
package com.norletor.enw.kapp.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class ChannelPickerManager {
    private static final String TAG = ChannelPickerManager.class.getSimpleName();

    private static final String INTENT_SHOW_HIDE_PICKER = "com.android.systemui.channels.SHOW_HIDE_PICKER";
    private static final String EXTRA_PICKER_ENABLED = "com.android.systemui.channels.PICKER_ENABLED";
    private static final String EXTRA_PICKER_VISIBILITY = "com.android.systemui.channels.PICKER_VISIBILITY";
    private static final String EXTRA_PACKAGE_NAME = "com.android.systemui.channels.PACKAGE_NAME";

    private static final String INTENT_ENABLE_PICKER = "com.android.systemui.channels.ENABLE_PICKER";

    private static boolean sPickerEnabled = true;

    private ChannelPickerManager() {

    }

    /**
     * BSQ panels get the show/hide action, where the enabled extra is always true and visibility
     * carries the request, plus the package name. Other panels get the enable action, where the
     * enabled extra itself carries the request.
     */
    private static void setPickerActive(Context context, boolean visible) {
        Intent enablePickerIntent;
        if (KappIQBoardUtils.isBsqPanel(context)) {
            enablePickerIntent = new Intent(INTENT_SHOW_HIDE_PICKER);
            enablePickerIntent.putExtra(EXTRA_PICKER_ENABLED, true);
            enablePickerIntent.putExtra(EXTRA_PICKER_VISIBILITY, visible);
            enablePickerIntent.putExtra(EXTRA_PACKAGE_NAME, context.getPackageName());
        } else {
            enablePickerIntent = new Intent(INTENT_ENABLE_PICKER);
            enablePickerIntent.putExtra(EXTRA_PICKER_ENABLED, visible);

        }
        context.sendBroadcast(enablePickerIntent);
    }

    public static void enablePicker(Context context) {
        Log.d(TAG, "Enabling picker");
        setPickerActive(context, true);
        sPickerEnabled = true;
    }

    public static void disablePicker(Context context) {
        Log.d(TAG, "Disabling picker");
        setPickerActive(context, false);
        sPickerEnabled = false;
    }

    public static boolean isPickerEnabled() {
        return sPickerEnabled;
    }
}
