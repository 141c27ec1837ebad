/*
 * Receives error messages from the sign-in app on the main thread and passes them to a listener.
 * getMessenger exposes a Messenger bound to this handler, for SilentAction to put in the start
 * intent.
 */
package com.norletor.silentclient;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class SilentMessageHandler extends Handler {
    private static final String TAG = "SilentMessageHandler";
    private final Messenger messenger = new Messenger(this);
    private ErrorMessageListener errorMessageListener;

    public SilentMessageHandler() {
        super(Looper.getMainLooper());
    }

    public void setListener(ErrorMessageListener listener) {
        this.errorMessageListener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        // Only what == -1 is an error report. Missing fields arrive as empty strings, and the
        // report is dropped when no listener is set.
        if (msg.what == -1) {
            String errorCode = msg.getData().getString("smartsignin_error_code", "");
            String errorMessage = msg.getData().getString("smartsignin_error_message", "");
            String traceId = msg.getData().getString("smartsignin_error_trace_id", "");

            if (errorMessageListener != null) {
                errorMessageListener.onError(errorCode, errorMessage, traceId);
            }
        }
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public interface ErrorMessageListener {
        void onError(String code, String message, String traceId);
    }
}
