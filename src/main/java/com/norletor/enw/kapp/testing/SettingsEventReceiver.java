/*
 * Lets a test broadcast change whiteboard settings at run time. register() attaches the receiver
 * for the SETTINGS action; once setApplySettings supplies an IApplySettings target, each intent's
 * Name extra picks the setting, and the one recognised, InkPathSendFrequency, is forwarded as
 * INK_PATH_SEND_FREQUENCY_MS.
 */
package com.norletor.enw.kapp.testing;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.norletor.enw.whiteboardlite.settings.IApplySettings;

public class SettingsEventReceiver extends BroadcastReceiver {
    final String TAG = "Whiteboard";

    IApplySettings _applySettings;

    public SettingsEventReceiver() {
    }

    public static SettingsEventReceiver register(Activity activity) {
        IntentFilter filter = new IntentFilter("com.norletor.enw.androidwhiteboard.intent.SETTINGS");

        SettingsEventReceiver receiver = new SettingsEventReceiver();
        // Test hook: only a sender holding DUMP, such as the adb shell, reaches it.
        activity.registerReceiver(receiver, filter, Manifest.permission.DUMP, null);

        return receiver;
    }

    public void setApplySettings(IApplySettings applySettings) {
        _applySettings = applySettings;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        // the settings target may not be set yet, so intents are ignored until it is
        //
        if (_applySettings == null) {
            Log.d(TAG, "SettingsEventReceiver.onReceive:  WhiteboardLite.IApplySettings has not been set, ignorning intent");
            return;
        }

        if (extras == null) {
            Log.i(TAG, "SettingsEventReceiver.onReceive:  No extras found");
            return;
        }

        // Name matching ignores case, so "inkpathsendfrequency" works; a missing Name falls back
        // to "none", which is accepted and does nothing.
        String name = extras.getString("Name", "none");
        Log.i(TAG, "SettingsEventReceiver.onReceive name: " + name);

        if (name.compareToIgnoreCase("none") == 0) {
            // default when name is not specified, just receive
        }
        else if (name.compareToIgnoreCase("InkPathSendFrequency") == 0) {
            // Milliseconds is read with getInt, so it has to be sent as an integer extra; a
            // missing or differently typed extra yields 0, which is passed on unchanged.
            int milliseconds = extras.getInt("Milliseconds", 0);
            Log.i(TAG, "SettingsEventReceiver.onReceive Milliseconds: " + milliseconds);

            _applySettings.applySetting("INK_PATH_SEND_FREQUENCY_MS", milliseconds);
        }
        else {
            // Unrecognised names are only logged; no setting changes.
            Log.i(TAG, "SettingsEventReceiver.onReceive This intent does not support setting " + name + ". If you need it, please request from NativeWB team.");
        }
    }
}
