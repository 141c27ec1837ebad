/*
 * Handles IPCValues messages on the main looper. A register stores the sender's replyTo as the
 * single client and answers with this service's Messenger; a persistent register only answers. An
 * unregister clears the client unless its persistent flag is set, and a setup message replays its
 * bundled messages in order. Messages from add button through set remote views merge their data
 * into the bundle kept under the button id. Outgoing messages go to the client, or are logged when
 * none is registered.
 */
package com.norletor.smartsystemui;

import android.app.Service;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.norletor.bindings.whiteboard.tools.PenProperties;
import com.norletor.boardtoolid.ToolID;
import com.norletor.commoncommandbar.buttons.ButtonChangeEvent;
import com.norletor.commoncommandbar.buttons.ButtonInfo;
import com.norletor.commoncommandbar.ipc.IPCValues;
import com.norletor.commoncommandbar.ipc.ToolEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the board's command bar service (another app). It answers registrations with its
 * Messenger, keeps the button state clients send, and can send a button press, a tool change and
 * the finger-ink state back to the registered client. It uses the codes in IPCValues.
 */
public class SmartSystemUIService extends Service {
    private static final String TAG = "SmartSystemUIStandIn";

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            handle(msg);
        }
    });
    private final Map<String, Bundle> buttons = new HashMap<>();
    private Messenger client;
    private String buttonsLock;

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private void handle(Message msg) {
        Bundle data = msg.getData();
        switch (msg.what) {
            case IPCValues.CCB_MESSAGE_REGISTER:
                client = msg.replyTo;
                reply(client, IPCValues.CCB_MESSAGE_REGISTER);
                break;
            case IPCValues.CCB_MESSAGE_REGISTER_PERSISTENT:
                reply(msg.replyTo, IPCValues.CCB_MESSAGE_REGISTER_PERSISTENT);
                break;
            case IPCValues.CCB_MESSAGE_UNREGISTER:
            case IPCValues.CCB_MESSAGE_UNREGISTER_OVERLAY:
                if (!data.getBoolean(IPCValues.CCB_INTENT_PARAMETER_PERSISTENT_UNREGISTER)) {
                    client = null;
                }
                break;
            case IPCValues.CCB_MESSAGE_SETUP:
                data.setClassLoader(Message.class.getClassLoader());
                ArrayList<Message> messages = data.getParcelableArrayList(IPCValues.CCB_MSG_PARAMETER_MESSAGES);
                if (messages != null) {
                    for (Message message : messages) {
                        handle(message);
                    }
                }
                break;
            case IPCValues.CCB_MESSAGE_BUTTONS_LOCK:
                buttonsLock = data.getString(IPCValues.CCB_MSG_PARAMETER_LOCK);
                break;
            default:
                if (msg.what >= IPCValues.CCB_MESSAGE_ADD_BUTTON && msg.what <= IPCValues.CCB_MESSAGE_BUTTON_SET_REMOTE_VIEWS) {
                    String id = data.getString(ButtonInfo.KEY_BUTTON_ID);
                    Bundle button = buttons.get(id);
                    if (button == null) {
                        buttons.put(id, new Bundle(data));
                    } else {
                        button.putAll(data);
                    }
                } else {
                    Log.d(TAG, "ignored message " + msg.what);
                }
        }
    }

    private void reply(Messenger to, int what) {
        Message answer = Message.obtain(null, what);
        answer.replyTo = messenger;
        send(to, answer);
    }

    /**
     * The last state a client sent for the button, as the message's fields; null if none.
     */
    public Bundle getButton(String buttonId) {
        return buttons.get(buttonId);
    }

    public String getButtonsLock() {
        return buttonsLock;
    }

    public void pressButton(String buttonId, Rect rect) {
        Message message = Message.obtain(null, IPCValues.CCB_MESSAGE_BUTTON_CHANGE);
        message.getData().putString(ButtonInfo.KEY_BUTTON_ID, buttonId);
        message.getData().putParcelable(ButtonChangeEvent.KEY_BUTTON_RECT, rect);
        send(client, message);
    }

    public void changeTool(ToolID toolID, PenProperties penProperties) {
        Message message = Message.obtain(null, IPCValues.CCB_MESSAGE_TOOL_CHANGE);
        message.getData().putParcelable(IPCValues.CCB_MSG_PARAMETER_TOOL_EVENT, new ToolEvent(toolID, penProperties));
        send(client, message);
    }

    public void setFingerInkEnabled(boolean enabled) {
        Message message = Message.obtain(null, IPCValues.CCB_MESSAGE_FINGER_INK_ENABLED);
        message.getData().putBoolean(IPCValues.CCB_MSG_PARAMETER_FINGER_INK_ENABLED, enabled);
        send(client, message);
    }

    private void send(Messenger to, Message message) {
        if (to == null) {
            Log.w(TAG, "no client for message " + message.what);
            return;
        }
        try {
            to.send(message);
        } catch (RemoteException e) {
            Log.e(TAG, "failed to send message " + message.what, e);
        }
    }
}
