package com.norletor.enw.kapp.lifeCycle;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.norletor.enw.kapp.LobbyManager;

import java.io.IOException;

/**
 * A class to save work when Android OS is getting updated. This is achieved by receiving
 * the "before AOSP update" intent and serializing the current lobby entry
 */
public class SaveInkEventReceiver extends BroadcastReceiver {

    private static final String TAG = SaveInkEventReceiver.class.getSimpleName();
    private final LobbyManager _lobbyManager;
    /**
     * @param lobbyManager LobbyManager instance used to serialize the entry for saving
     */
    SaveInkEventReceiver(LobbyManager lobbyManager) {
        _lobbyManager = lobbyManager;
    }

    public static SaveInkEventReceiver register(Activity activity,
                                                final LobbyManager lobbyManager) {
        IntentFilter intentFilter = new IntentFilter("norletor.intent.action.BEFORE_AOSP_UPDATE");
        SaveInkEventReceiver receiver = new SaveInkEventReceiver(lobbyManager);
        activity.registerReceiver(receiver, intentFilter);
        return receiver;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // make sure our ink was saved before Android OS is updated
        if("norletor.intent.action.BEFORE_AOSP_UPDATE".equals(action)){
            if (_lobbyManager != null) {
                Log.i(TAG, "Save ink intent received.  Triggering a save on any lobby entry we have open.");

                try {
                    _lobbyManager.serializeOnCurrentThread();
                }
                catch (IOException e) {
                    Log.e(TAG, "Unable to serialize lobby entry from save ink action.");
                }
            } else {
                Log.d(TAG, "Unable to serialize lobby entry on save ink intent.  Lobby manager null.");
            }
        }
    }
}
