package com.norletor.commoncommandbar.ipc;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Main-thread handler for messages from the command bar service. This base only keeps the
 * listener that is told about the service's Messenger; subclasses route the other codes.
 */
public class CommonCommandBarHandler extends Handler {
    private static final String TAG = "CCBHandler";

    protected IMessengerListener messengerListener;

    public CommonCommandBarHandler() {
        super(Looper.getMainLooper());
    }

    public void register(IMessengerListener listener) {
        messengerListener = listener;
    }

    public void unregister() {
        messengerListener = null;
    }

    @Override
    public void handleMessage(Message msg) {
        Log.w(TAG, "Unhandled message " + msg.what);
    }
}
