/*
 * Contract for relaying connection-state changes, reading the current state, forcing peers to
 * disconnect and registering change listeners.
 */
package com.norletor.kappiq.ui.common.managers;

import com.norletor.kappiq.ui.common.listeners.IConnectionStateChangedListener;

public interface IConnectionStateManager {
    public void onConnectionStateChanged(int state);
    public int getCurrentConnectionState();
    public void forceDisconnect();
    public void registerConnectionStateChangedListener(IConnectionStateChangedListener listener);
}
