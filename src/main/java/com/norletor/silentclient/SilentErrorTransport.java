/*
 * Sends error reports back to the app that started sign-in, using the Messenger carried in the
 * start intent. init takes that Messenger and watches its binder for death. onError packs the
 * code, the message and an optional trace id into a message with what = -1, which
 * SilentMessageHandler decodes. release drops the Messenger. All three methods and the death
 * callback lock on the class, so they never interleave.
 */
package com.norletor.silentclient;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

public class SilentErrorTransport {
    private static final String TAG = "SilentErrorTransport";
    private static Messenger messenger;
    /**
     * Runs on a binder thread when the remote process dies. It releases only if the held binder is
     * gone or dead, so a Messenger swapped in by a later init survives.
     */
    private static final IBinder.DeathRecipient deathRecipient = () -> {
        Log.w(TAG, "Binder death");
        synchronized (SilentErrorTransport.class) {
            IBinder current = messenger != null ? messenger.getBinder() : null;
            if (current == null || !current.isBinderAlive()) {
                release();
            }
        }
    };

    public static synchronized void init(final Intent intent) {
        Log.d(TAG, "Init");
        // Unlinks any previous Messenger first, so its death callback cannot clear the new one.
        if (messenger != null) {
            release();
        }

        messenger = SilentAction.getErrorMessenger(intent);

        if (messenger != null) {
            IBinder binder = messenger.getBinder();
            if (binder != null) {
                try {
                    binder.linkToDeath(deathRecipient, 0);
                } catch (RemoteException e) {
                    Log.e(TAG, "Init: ", e);
                }
            }
        }
    }


    public static synchronized void release() {
        Log.d(TAG, "Release");
        if (messenger != null) {
            IBinder binder = messenger.getBinder();
            if (binder != null) {
                binder.unlinkToDeath(deathRecipient, 0);
            }
            messenger = null;
        }
    }

    public static synchronized void onError(final String errorCode, final String message,
                               final String trackId) {
        if (null != messenger) {
            try {
                final Message msg = Message.obtain();
                msg.what = -1;
                final Bundle data = new Bundle();
                data.putString("smartsignin_error_code", errorCode);
                data.putString("smartsignin_error_message", message);
                if (!TextUtils.isEmpty(trackId)) {
                    data.putString("smartsignin_error_trace_id", trackId);
                }
                msg.setData(data);
                messenger.send(msg);
            } catch (Exception e) {
                Log.e(TAG, "onError: ", e);
            }
        }
    }
}
