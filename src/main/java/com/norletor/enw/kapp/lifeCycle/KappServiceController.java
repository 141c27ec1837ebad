/*
 * Starts and binds the board service, then wraps the bound service in an IKappServiceAdapter held
 * in _kappService, which is non-null only between a connect and a disconnect event. On each
 * connect, the client's listener either builds a whiteboard or gets back the one kept as the
 * service's user-defined object. The pairing URL and KBS listeners are then told about the
 * connection. onPause snapshots whether a remote session was connected; onResume, or the next
 * connect, compares that snapshot with the live state. If the session has dropped, it broadcasts
 * an archive intent, and the snapshot survives activity recreation through the saved-state bundle.
 */
package com.norletor.enw.kapp.lifeCycle;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.norletor.enw.kapp.board.dispatch.MessageDispatcher;
import com.norletor.enw.kapp.board.service.IKappService;
import com.norletor.enw.kapp.board.service.KappBoardService;
import com.norletor.enw.whiteboardlite.IWhiteboardLite;

/**
 * Controls interaction with the Kapp service and provides wrapper interface for the Kapp service.
 */
public class KappServiceController {
    public interface IWhiteboardLiteAdapter {
        IWhiteboardLite getBackingObject();
    }

    /**
     * The user-defined object is where the whiteboard adapter is parked, so it outlives this
     * controller's reference to the service across disconnects.
     */
    public interface IKappServiceAdapter {

        Object getUserDefinedObject();

        void setUserDefinedObject(Object o);

        String getPairingURL();

        IKappService getBackingService();
    }

    public interface WhiteboardInitializationListener {
        /**
         * Client should create its whiteboard object and return it.
         */
        IWhiteboardLiteAdapter onCreateNewWhiteboard(IKappServiceAdapter kappService);

        /**
         * Sometimes we should be able to reuse a whiteboard object. This gets the same whiteboard back.
         */
        void onReuseExistingWhiteboard(IKappServiceAdapter kappService, IWhiteboardLiteAdapter whiteboardLite);
    }

    public interface PairingURLListener {
        void onPairingURLChanged(String pairingURL);
    }

    public interface KBSListener {
        void onKBSConnected();
    }

    public interface IFollowHostAdapter {
        void revertToHostViewport();
    }

    /**
     * Routes to the same handlers that the real ServiceConnection callbacks use, so tests can
     * drive connect and disconnect without binding.
     */
    public interface TestHooks {
        void simulateKappServiceConnectedEvent(IKappServiceAdapter kappService);
        void simulateKappServiceDisconnectedEvent();
    }

    private final Context _appContext;
    private final ServiceConnection _serviceConnection;

    private PairingURLListener _urlListener;
    private KBSListener _kbsListener;
    static final String TAG = "KappServiceController";

    /**
     * Null before the first connection and after a disconnect; every public method checks it
     * except getMessageDispatcher.
     */
    private IKappServiceAdapter _kappService;

    private WhiteboardInitializationListener _whiteboardInitializationListener;
    /**
     * Set by onPause and consumed and cleared by notifyIfRemoteConnectionEnded; kept in the
     * saved-state bundle so a recreated activity still sees it.
     */
    private boolean _connectedBeforePause;
    private boolean _remoteBeforePause;

    public KappServiceController(Context context) {
        _appContext = context;
        _serviceConnection = createKappServiceConnection();
    }

    /**
     * Sets the listener for pairing URL changes. The listener is notified with the pairing URL when the kapp
     * service connects and on resume.
     *
     * @param listener The Listener to set.
     */
    public void setPairingURLListener(PairingURLListener listener) {
        _urlListener = listener;
    }

    /**
     * Sets the KBS listener. The listener will be notified when this controller connects to KBSs.
     */
    public void setKBSListener(KBSListener listener) {
        _kbsListener = listener;
    }

    /**
     * Sets the listener that initializes the whiteboard. Listener gets called when the kapp service is connected
     */
    public void setWhiteboardInitializationListener(WhiteboardInitializationListener whiteboardInitializationListener) {
        _whiteboardInitializationListener = whiteboardInitializationListener;
    }

    public void start() {
        Log.d(TAG, "KappServiceController.start()");
        Intent serviceIntent = new Intent(_appContext, KappBoardService.class);
        // Starting as well as binding keeps the service running after stop() unbinds, since
        // Android only destroys a started service once it is stopped.
        ComponentName serviceStarted = _appContext.startService(serviceIntent);

        Log.d(TAG, "Service started: " + serviceStarted);
        // BIND_NOT_FOREGROUND stops this binding from raising the service to foreground scheduling
        // priority.
        boolean serviceBound = _appContext.bindService(serviceIntent, _serviceConnection, Context.BIND_NOT_FOREGROUND);
        Log.d(TAG, "Bound service: " + serviceBound);
    }

    public void stop() {
        if (_serviceConnection != null) {
            // unbindService throws if the connection is not currently bound, so stop() belongs
            // after start().
            _appContext.unbindService(_serviceConnection);
        }
    }

    public void onPause() {
        // Without a connected service the earlier snapshot flags are left as they were.
        if (_kappService == null) {
            return;
        }
        // Connected state 1 means connected
        _connectedBeforePause = _kappService.getBackingService().getConnectedState() == 1;
        _remoteBeforePause = _kappService.getBackingService().isRemoteSession();
    }

    public void onResume() {

        if (_kappService == null) {
            return;
        }
        String pairingURL = _kappService.getPairingURL();

        // Tell listener the pairing URL (if any) which may have changed while screen was off
        if (_urlListener != null) {
            _urlListener.onPairingURLChanged(pairingURL);
        }

        // If the service has not connected yet, the early return above skips this;
        // handleKappServiceConnectedEvent performs the same check once it does.
        notifyIfRemoteConnectionEnded();
    }

    private void notifyIfRemoteConnectionEnded() {
        // Example: paused while connected (state 1) in a remote session, and resumed with state 0,
        // gives a broadcast. A local session, or one not connected at pause, never broadcasts.
        if (_connectedBeforePause && _remoteBeforePause
                && _kappService.getBackingService().getConnectedState() != 1) {
            Intent intent = new Intent("com.norletor.intent.action.KBS_ARCHIVE_BOARD_INK");
            intent.putExtra("ACTION_INFO", 1);
            intent.putExtra("DELAYED_INFO", true);
            _appContext.sendBroadcast(intent);
        }
        // Clearing prevents a later resume or reconnect from broadcasting again for the same
        // pause.
        _connectedBeforePause = false;
        _remoteBeforePause = false;
    }


    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) return;

        Bundle kappServiceBundle = new Bundle();

        // Only the snapshot flags are saved; the service reference is rebuilt by binding again.
        kappServiceBundle.putBoolean("CONNECTED_BEFORE_PAUSE", _connectedBeforePause);
        kappServiceBundle.putBoolean("REMOTE_BEFORE_PAUSE", _remoteBeforePause);

        outState.putBundle("KAPP_SERVICE_CONTROLLER", kappServiceBundle);
    }

    public void onRestoreInstanceState(Bundle state) {
        // A state without this controller's bundle leaves the current flags untouched.
        if (state == null || !state.containsKey("KAPP_SERVICE_CONTROLLER")) {
            return;
        }

        Bundle kappServiceControllerBundle = state.getBundle("KAPP_SERVICE_CONTROLLER");

        // Bundle.getBoolean yields false for an absent key, so a partial bundle means no
        // broadcast.
        _connectedBeforePause = kappServiceControllerBundle.getBoolean("CONNECTED_BEFORE_PAUSE");
        _remoteBeforePause = kappServiceControllerBundle.getBoolean("REMOTE_BEFORE_PAUSE");
    }

    public IFollowHostAdapter getFollowHostAdapter() {
        // A new adapter is made on each call, but it reads _kappService when invoked. An adapter
        // obtained before the service connects therefore works afterwards.
        return new IFollowHostAdapter() {
            @Override
            public void revertToHostViewport() {
                if (_kappService != null) {
                    _kappService.getBackingService().revertToHostViewport();
                } else {
                    Log.e(TAG, "Could not revert to host viewport. Kapp service not connected.");
                }
            }
        };
    }

    public TestHooks getTestHooks() {
        return new TestHooks() {
            @Override
            public void simulateKappServiceConnectedEvent(IKappServiceAdapter kappService) {
                handleKappServiceConnectedEvent(kappService);
            }

            @Override
            public void simulateKappServiceDisconnectedEvent() {
                handleKappServiceDisconnectedEvent();
            }
        };
    }

    private ServiceConnection createKappServiceConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Log.i(TAG, String.format("Service Connected: %s", className));

                // The cast requires the binder to be the service's in-process LocalBinder.
                final IKappService kappService = ((KappBoardService.LocalBinder) service).getService();

                // Each method delegates straight to the service captured at connect time.
                IKappServiceAdapter kappServiceAdapter = new IKappServiceAdapter() {
                    @Override
                    public Object getUserDefinedObject() {
                        return kappService.getUserDefinedObject();
                    }

                    @Override
                    public void setUserDefinedObject(Object o) {
                        kappService.setUserDefinedObject(o);
                    }

                    @Override
                    public String getPairingURL() { return kappService.getPairingURL(); }

                    @Override
                    public IKappService getBackingService() { return kappService; }
                };

                handleKappServiceConnectedEvent(kappServiceAdapter);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, String.format("Service disconnected: %s", name));
                handleKappServiceDisconnectedEvent();
            }
        };
    }

    private void handleKappServiceConnectedEvent(IKappServiceAdapter kappService) {

        _kappService = kappService;

        // The user-defined object must be null or an IWhiteboardLiteAdapter, because this cast is
        // unchecked.
        IWhiteboardLiteAdapter wbLite = (IWhiteboardLiteAdapter) _kappService.getUserDefinedObject();
        if (wbLite == null) {
            // With no listener set nothing is stored, so the next connection again finds null and
            // asks whichever listener is set then.
            if (_whiteboardInitializationListener != null) {
                wbLite = _whiteboardInitializationListener.onCreateNewWhiteboard(_kappService);
                _kappService.setUserDefinedObject(wbLite);
            }
        } else {
            if (_whiteboardInitializationListener != null) {
                _whiteboardInitializationListener.onReuseExistingWhiteboard(_kappService, wbLite);
            }
        }

        // Send current pairing URL if any to listener
        String pairingURL = _kappService.getPairingURL();
        // Sent on every connection, including reconnects, so the listener may receive an unchanged
        // or null URL.
        if (_urlListener != null) {
            Log.i(TAG, "Notifying of change in pairing URL");
            _urlListener.onPairingURLChanged(pairingURL);
        }

        if (_kbsListener != null) {
            Log.i(TAG, "Notifying KBS connected");
            _kbsListener.onKBSConnected();
        }

        // This covers a resume that ran while the service was still unbound, when onResume
        // returned before checking.
        notifyIfRemoteConnectionEnded();
    }

    private void handleKappServiceDisconnectedEvent() {
        // The whiteboard stays in the service's user-defined object, so a later reconnect goes to
        // onReuseExistingWhiteboard instead of building a new one.
        _kappService = null;
    }

    public MessageDispatcher getMessageDispatcher() {
        // Unlike getBackingService, this dereferences _kappService directly, so it needs a
        // connected service.
        return _kappService.getBackingService().getMessageDispatcher();
    }

    public IKappService getBackingService() {
        if (_kappService == null) {
            return null;
        } else {
            return _kappService.getBackingService();
        }
    }

    public void disconnectAllPeers() {
        // Peers are dropped only if the service is connected; otherwise the call does nothing.
        IKappService backingService = getBackingService();
        if (null != backingService) {
            backingService.disconnectAllPeers();
        }
    }

}
