/*
 * Binds to the command bar service and carries this app's registrations to it as Messages. Each
 * register call stores listeners in the handler and sends a registration through sendToService.
 * When no connection exists, sendToService queues the message and starts a bind, and
 * onServiceConnected later flushes the queue in order. The service answers through the two
 * IMessengerListeners given to the handler, which store the returned Messengers and let the
 * IStateSender push state. On a lost connection both kinds of registration are sent again to wait
 * for the reconnect, and the bind is released once no registration of either kind is left.
 */
package com.norletor.commoncommandbar.ipc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;

import com.norletor.commoncommandbar.ICommonCommandBarListener;
import com.norletor.commoncommandbar.ICommonCommandBarPackageListener;
import com.norletor.commoncommandbar.ICommonCommandBarStateListener;
import com.norletor.commoncommandbar.IPenPickerListener;
import com.norletor.commoncommandbar.buttons.ButtonChangeEvent;
import com.norletor.commoncommandbar.buttons.ButtonValues;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection to the command bar service. Registrations go to the Messenger of the bound service;
 * the service answers each with the Messenger that state is sent to, and until that answer
 * arrives (or while the client is on hold) the state setters have no Messenger and only cache.
 */
public class ClientIPC {
    private static final String TAG = "ClientIPC";

    /**
     * Pushes the app's state to a Messenger: pushState on each regular answer,
     * pushGlobalButtonsState on each persistent answer and on a global buttons unlock.
     */
    public interface IStateSender {
        void pushState(Messenger messenger);

        void pushGlobalButtonsState(Messenger messenger);
    }

    private final Context context;
    private final IStateSender stateSender;
    private final CommonCommandBarManagerHandler handler = new CommonCommandBarManagerHandler();
    /**
     * Every outgoing message sets replyTo to this Messenger, so the service's answers arrive at
     * handler.
     */
    private final Messenger clientMessenger = new Messenger(handler);
    /**
     * Holds messages created before a connection exists; they are flushed on connect and dropped
     * if the bind fails or is released.
     */
    private final List<Message> pendingMessages = new ArrayList<>();
    /**
     * Built on the service binder and used for registrations and unregistrations; null before
     * connecting and after a disconnect or unbind.
     */
    private Messenger connectionMessenger;
    /**
     * Returned by the service for the regular registration; the setters send nothing while it is
     * null.
     */
    private Messenger serviceMessenger;
    private Messenger persistentMessenger;
    /**
     * True from a successful bindService until unbindService. It stays true across a disconnect,
     * so re-sent messages are queued instead of starting a second bind.
     */
    private boolean bound;
    /**
     * Set by registerRegular and cleared by unregister; decides whether a disconnect sends the
     * regular registration again.
     */
    private boolean registered;
    private boolean overlay;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "command bar service connected");
            // A null binder leaves every message in the queue.
            if (service == null) {
                return;
            }
            connectionMessenger = new Messenger(service);
            // Flushes in the order the messages were queued.
            for (Message message : pendingMessages) {
                send(connectionMessenger, message);
            }
            pendingMessages.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.w(TAG, "command bar service disconnected");
            // Messengers tied to the lost service are dropped, so nothing is sent to it until new
            // answers arrive.
            connectionMessenger = null;
            serviceMessenger = null;
            persistentMessenger = null;
            // With connectionMessenger null and bound still true, these registrations are queued
            // and go out when the service connects again.
            if (registered) {
                sendRegularRegistration();
            }
            if (handler.hasPenPersistentListener() || handler.hasStatePersistentListener()
                    || handler.hasButtonsPersistentListener() || handler.hasPackagePersistentListener()) {
                sendPersistentRegistration();
            }
        }
    };

    private final IMessengerListener regularMessengerListener = new IMessengerListener() {
        @Override
        public void onMessengerReceived(Messenger messenger) {
            serviceMessenger = messenger;
            // Stores the Messenger for later setters, then pushes the full state to it at once.
            stateSender.pushState(messenger);
        }

        @Override
        public void onHold() {
            serviceMessenger = null;
        }
    };

    private final IMessengerListener persistentMessengerListener = new IMessengerListener() {
        @Override
        public void onMessengerReceived(Messenger messenger) {
            persistentMessenger = messenger;
            stateSender.pushGlobalButtonsState(messenger);
        }

        @Override
        public void onHold() {
            persistentMessenger = null;
        }
    };

    public ClientIPC(Context context, IStateSender stateSender) {
        // Keeps the application context, so bindService and unbindService always run on the same
        // long-lived context, whichever caller passed it in.
        this.context = context.getApplicationContext();
        this.stateSender = stateSender;
    }

    public String getPackageName(Context context) {
        return context.getPackageName();
    }

    public void registerRegular(Context context, boolean overlay, ICommonCommandBarListener listener, IPenPickerListener penListener) {
        this.overlay = overlay;
        registered = true;
        handler.register(listener, penListener, regularMessengerListener);
        sendRegularRegistration();
    }

    private void sendRegularRegistration() {
        Message message = createMessage(IPCValues.CCB_MESSAGE_REGISTER);
        // Sends the overlay mode and whether the handler holds a pen listener.
        message.getData().putBoolean(IPCValues.CCB_INTENT_PARAMETER_OVERLAY, overlay);
        message.getData().putBoolean(IPCValues.CCB_INTENT_PARAMETER_HAS_PEN_LISTENER, handler.hasPenListener());
        sendToService(message);
    }

    public void registerPersistent(Context context, ICommonCommandBarStateListener listener) {
        // Each registerPersistent overload sets one kind of persistent listener. The registration
        // sent afterwards carries all four flags, so the service sees the whole current set every
        // time.
        handler.setupStatePersistentListener(listener);
        sendPersistentRegistration();
    }

    public void registerPersistent(Context context, IPenPickerListener listener) {
        handler.setupPenPersistentListener(listener);
        sendPersistentRegistration();
    }

    public void registerPersistent(Context context, final ICommonCommandBarListener listener) {
        // Wraps the listener so that a global buttons unlock pushes global button state again, but
        // only while a persistent Messenger exists.
        handler.setupButtonsPersistentListener(new IPersistentCommonCommandBarListener() {
            @Override
            public void onButtonStateChanged(ButtonChangeEvent event) {
                listener.onButtonStateChanged(event);
            }

            @Override
            public void onGlobalButtonsUnlock() {
                if (persistentMessenger != null) {
                    stateSender.pushGlobalButtonsState(persistentMessenger);
                }
            }
        }, persistentMessengerListener);
        sendPersistentRegistration();
    }

    public void registerPersistent(Context context, ICommonCommandBarPackageListener listener) {
        handler.setupPackagePersistentListener(listener);
        sendPersistentRegistration();
    }

    private void sendPersistentRegistration() {
        Message message = createMessage(IPCValues.CCB_MESSAGE_REGISTER_PERSISTENT);
        Bundle data = message.getData();
        data.putBoolean(IPCValues.CCB_INTENT_PARAMETER_PERSISTENT_PEN_LISTENER, handler.hasPenPersistentListener());
        data.putBoolean(IPCValues.CCB_INTENT_PARAMETER_PERSISTENT_STATE_LISTENER, handler.hasStatePersistentListener());
        data.putBoolean(IPCValues.CCB_INTENT_PARAMETER_PERSISTENT_BUTTONS_LISTENER, handler.hasButtonsPersistentListener());
        data.putBoolean(IPCValues.CCB_INTENT_PARAMETER_PERSISTENT_PACKAGE_LISTENER, handler.hasPackagePersistentListener());
        sendToService(message);
    }

    public void unregister() {
        if (!registered) {
            return;
        }
        // Returns early when not registered. Otherwise the unregister code follows the overlay
        // mode given at registration.
        Message message = createMessage(overlay ? IPCValues.CCB_MESSAGE_UNREGISTER_OVERLAY : IPCValues.CCB_MESSAGE_UNREGISTER);
        message.getData().putBoolean(IPCValues.CCB_INTENT_PARAMETER_UNREGISTER, true);
        sendToService(message);
        // Cleared after sending, so the setters stop using the regular Messenger.
        registered = false;
        serviceMessenger = null;
        handler.unregister();
        // The bind stays while any persistent listener remains.
        unbindIfUnused();
    }

    public void unregisterPersistentListeners(Context context) {
        Message message = createMessage(IPCValues.CCB_MESSAGE_UNREGISTER);
        // Uses the plain unregister code and marks it as persistent with a flag.
        message.getData().putBoolean(IPCValues.CCB_INTENT_PARAMETER_PERSISTENT_UNREGISTER, true);
        sendToService(message);
        if (handler.hasPenPersistentListener()) {
            handler.setupPenPersistentListener(null);
        }
        handler.setupStatePersistentListener(null);
        handler.setupButtonsPersistentListener(null, null);
        handler.setupPackagePersistentListener(null);
        persistentMessenger = null;
        unbindIfUnused();
    }

    public Messenger getServiceMessenger() {
        return serviceMessenger;
    }

    /**
     * Global buttons belong to the persistent registration, all others to the regular one.
     */
    public Messenger getMessengerForButton(String buttonId) {
        // globalButtons is empty, so every id resolves to the regular Messenger.
        return ButtonValues.globalButtons.contains(buttonId) ? persistentMessenger : serviceMessenger;
    }

    public void onTouch(MotionEvent event) {
        handler.onTouch(event);
    }

    public boolean isFingerInkEnabled() {
        // An unset setting falls back to 0 and reads as disabled.
        return Settings.Secure.getInt(context.getContentResolver(), IPCValues.SYSTEM_SETTING_FINGER_INK, 0) != 0;
    }

    public void setFingerInkingEnabled(boolean enabled) {
        Settings.Secure.putInt(context.getContentResolver(), IPCValues.SYSTEM_SETTING_FINGER_INK, enabled ? 1 : 0);
        // The setting is written first; the service is told only while a regular Messenger exists.
        if (serviceMessenger != null) {
            Message message = createMessage(IPCValues.CCB_MESSAGE_FINGER_INK_ENABLE);
            message.getData().putBoolean(IPCValues.CCB_MSG_PARAMETER_FINGER_INK_ENABLED, enabled);
            send(serviceMessenger, message);
        }
    }

    /**
     * The event is copied, since the caller may recycle it once it returns.
     */
    public void sendTouchEvent(MotionEvent event) {
        // Dropped when there is no regular Messenger.
        if (serviceMessenger != null) {
            Message message = createMessage(IPCValues.CCB_MESSAGE_SEND_TOUCH);
            message.getData().putParcelable(IPCValues.CCB_MSG_PARAMETER_TOUCH_EVENT, MotionEvent.obtain(event));
            send(serviceMessenger, message);
        }
    }

    public boolean isOverlay() {
        return overlay;
    }

    private Message createMessage(int what) {
        Message message = Message.obtain(null, what);
        message.replyTo = clientMessenger;
        Bundle data = new Bundle();
        // Stamps this app's package name on every message so the service can tell the sender.
        data.putString(IPCValues.CCB_INTENT_PARAMETER_PACKAGE, context.getPackageName());
        message.setData(data);
        return message;
    }

    /**
     * Messages wait for the connection while the bind is in progress.
     */
    private void sendToService(Message message) {
        if (connectionMessenger != null) {
            send(connectionMessenger, message);
            return;
        }
        // Only the first queued message starts a bind; later ones wait in the list.
        pendingMessages.add(message);
        if (!bound) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(IPCValues.CCB_COMPONENT_NAME, IPCValues.CCB_SERVICE_NAME));
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            // A false result means nothing will connect, so the queue is emptied. bound stays
            // false, and the next send tries to bind again.
            if (!bound) {
                Log.w(TAG, "command bar service is not available");
                pendingMessages.clear();
            }
        }
    }

    private void unbindIfUnused() {
        boolean persistent = handler.hasPenPersistentListener() || handler.hasStatePersistentListener()
                || handler.hasButtonsPersistentListener() || handler.hasPackagePersistentListener();
        // Unbinds only when bound, unregistered and free of persistent listeners. The queue and
        // connectionMessenger are reset so that a later send binds afresh.
        if (bound && !registered && !persistent) {
            context.unbindService(connection);
            bound = false;
            connectionMessenger = null;
            pendingMessages.clear();
        }
    }

    private void send(Messenger messenger, Message message) {
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            // A failed send is only logged; the message is lost and the caller is not told.
            Log.e(TAG, "failed to send message " + message.what, e);
        }
    }
}
