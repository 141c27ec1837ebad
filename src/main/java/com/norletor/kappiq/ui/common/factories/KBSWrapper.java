/*
 * Wraps access to the board service in one of two modes, chosen at construction. In mock mode,
 * connectToKBS creates a MockKBS directly and notifies listeners held in a strong list. In real
 * mode it binds to KappBoardService through an inner ServiceConnection; that connection keeps the
 * connected and bound flags, a weak reference to the service and weakly held listeners, and
 * notifies those listeners from the binding callbacks. getKappService and the register methods
 * route to whichever side the mode selects. In real mode connectToKBS calls disconnectFromKBS
 * first, so a repeated call replaces any earlier binding.
 */
package com.norletor.kappiq.ui.common.factories;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.norletor.enw.kapp.board.service.IKappService;
import com.norletor.enw.kapp.board.service.KappBoardService;
import com.norletor.kappiq.ui.common.listeners.IKBSConnectionListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

public class KBSWrapper implements IKBSWrapper {
    private static final String TAG = "kappiq:KBSWrapper";
    private KBServiceConnection _serviceConnection;
    /**
     * Held weakly so that the wrapper, which the factory caches statically, does not keep the
     * Context alive. Once the Context is collected, connect and disconnect do nothing.
     */
    private WeakReference<Context> _weakContext;
    /**
     * Set only in mock mode; in real mode the service is reached through the connection's weak
     * reference instead.
     */
    private IKappService _kappService = null;
    /**
     * Used only by the mock path; real mode tracks its connection state in KBServiceConnection.
     */
    private boolean _isKBSConnected;
    private boolean _isForMock;
    /**
     * Strong listener list, used only in mock mode.
     */
    private ArrayList<IKBSConnectionListener> _kbscListeners = new ArrayList<>();

    public KBSWrapper(boolean isForMock, Context context) {
        _isForMock = isForMock;
        _weakContext = new WeakReference<>(context);
        _serviceConnection = new KBServiceConnection();
    }

    /**
     * In mock mode, the MockKBS once connectToKBS has created it. Otherwise null until the bound
     * service reports connected, after it disconnects, or once the weakly held service has been
     * collected.
     */
    public IKappService getKappService() {
        if (_isForMock) {
            return _kappService;
        }
        if (_serviceConnection != null && _serviceConnection._weakKappService != null) {
            return _serviceConnection._weakKappService.get();
        }

        return null;
    }

    /**
     * In real mode listeners are held weakly, so the caller must keep its own reference for
     * callbacks to keep arriving.
     */
    public void registerKBSConnectionListener(IKBSConnectionListener listener) {
        if (_isForMock) {
            _kbscListeners.add(listener);
        } else {
            _serviceConnection.addListener(listener);
        }
    }

    public void unregisterKBSConnectionListener(IKBSConnectionListener listener) {
        if (_isForMock) {
            _kbscListeners.remove(listener);
        } else {
            _serviceConnection.removeListener(listener);
        }
    }

    /**
     * Reads only the real-mode connection flag; the mock-mode flag is not consulted.
     */
    public boolean isKBSConnected() {
        if (_serviceConnection != null && _serviceConnection._isKBSConnected) {
            return true;
        }

        return false;
    }

    public void connectToKBS() {
        // Reset the MockKBS to default state if it's connected & flagged to reset
        if (_isKBSConnected && _isForMock) {
            Log.d(TAG, "Resetting mock KBS");

            // The cast holds because in mock mode _kappService is only ever assigned a MockKBS.
            MockKBS mockKBService = (MockKBS)_kappService;
            if (mockKBService.isKBSResetFlagged()) {
                mockKBService.doKBSReset();

                // Notify connection state listeners
                for (IKBSConnectionListener listener : _kbscListeners) {
                    // A reset is reported to listeners as a fresh connection. When no reset is
                    // flagged, the call returns without any notification.
                    listener.onKBSConnected();
                }
            }

            // Returning here keeps the existing mock instance and its state instead of creating a
            // new one. The mock flag is never cleared, so every later call takes this branch.
            return;
        }

        if (_isForMock) {
            Log.d(TAG, "Creating mock KBS");
            Context context = _weakContext.get();
            if (context != null) {
                _kappService = new MockKBS(context);
                _isKBSConnected = true;

                // Notify connection state listeners
                for (IKBSConnectionListener listener : _kbscListeners) {
                    listener.onKBSConnected();
                }
            }
        } else {
            // Drops any earlier binding first. This also clears the connected flag, so the check
            // below lets a new bind through.
            disconnectFromKBS();

            Context context = _weakContext.get();
            if (context != null) {
                if (_serviceConnection != null && !_serviceConnection._isKBSConnected) {
                    //Bind to the board service, so that listeners get notified on connection state changes
                    Intent intent = new Intent(context, KappBoardService.class);
                    // Binding is asynchronous: the new service reference and the listener
                    // notifications arrive later through onServiceConnected.
                    context.bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE);
                    // Marked as bound right away, so disconnectFromKBS can unbind even before the
                    // connection callback arrives.
                    _serviceConnection._isBound = true;
                }
            }
        }
    }

    /**
     * Unbinds whenever a binding is held, even while it is pending or after the service has
     * crashed, and does nothing in mock mode. Any exception from unbindService is logged and
     * swallowed.
     */
    public void disconnectFromKBS() {
        Context context = _weakContext.get();
        if (context != null) {
            if (_serviceConnection != null && _serviceConnection._isBound) {
                try {
                    // Cleared before the call, so the flag stays false even if unbindService
                    // throws.
                    _serviceConnection._isBound = false;
                    //Unbind from the board service
                    context.unbindService(_serviceConnection);
                    // Unbinding calls no onServiceDisconnected, so the next connectToKBS binds again.
                    _serviceConnection._isKBSConnected = false;
                }
                catch (Exception e) {
                    Log.e(TAG, "disconnectFromKBS. Error has occurred during disconnect!", e);
                }
            }
        }
    }

    /**
     * Receives the binding callbacks from the system and owns the real-mode state that the outer
     * wrapper reads. Being static, it holds no reference to the wrapper.
     */
    private static final class KBServiceConnection implements ServiceConnection {
        private boolean _isKBSConnected = false;
        private boolean _isBound = false;
        /**
         * Replaced on each onServiceConnected and cleared on onServiceDisconnected.
         */
        private WeakReference<IKappService> _weakKappService;
        private ArrayList<WeakReference<IKBSConnectionListener>> _weakListeners = new ArrayList<>();

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            //Obtain KappService instance reference
            KappBoardService.LocalBinder binder = (KappBoardService.LocalBinder) service;
            if (binder != null) {
                _isKBSConnected = true;
                // Clears the reference left by an earlier connection before replacing it.
                if (_weakKappService != null)
                    _weakKappService.clear();

                _weakKappService = new WeakReference<>(binder.getService());

                // Notify connection state listeners
                for (WeakReference<IKBSConnectionListener> wListeners : _weakListeners) {
                    IKBSConnectionListener listener = wListeners.get();
                    if (listener != null) {
                        listener.onKBSConnected();
                    }
                }
            } else {
                Log.e(TAG, "Connected to service, but unable to get KappService reference via binder");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The system calls this when the bound service goes away unexpectedly, not on unbind.
            // After notifying listeners, it drops the listener list and the service reference.
            _isKBSConnected = false;
            for (WeakReference<IKBSConnectionListener> wListener : _weakListeners) {
                IKBSConnectionListener listener = wListener.get();
                if (listener != null) {
                    listener.onKBSDisconnected();
                }
            }
            _weakListeners.clear();
            // With the list set to null, addListener and removeListener return without effect from
            // here on.
            _weakListeners = null;

            _weakKappService.clear();
            _weakKappService = null;
        }

        void addListener(IKBSConnectionListener listener) {
            // Adds only while a list exists. There is no duplicate check, so a listener registered
            // twice is notified twice.
            if (_weakListeners != null) {
                _weakListeners.add(new WeakReference<>(listener));
            }
        }

        void removeListener(IKBSConnectionListener listener) {
            if (_weakListeners == null) {
                return;
            }

            // Removes only the first entry whose referent equals the listener; entries for
            // collected listeners remain.
            for (int i = 0; i < _weakListeners.size(); i++) {
                WeakReference<IKBSConnectionListener> wListener = _weakListeners.get(i);

                if (wListener != null && Objects.equals(wListener.get(), listener)) {
                    _weakListeners.remove(wListener);
                    return;
                }
            }
        }
    }
}
