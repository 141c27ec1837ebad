/*
 * Callback that receives a new integer connection state from ConnectionStateManager.
 */
package com.norletor.kappiq.ui.common.listeners;

public interface IConnectionStateChangedListener {
    public void onConnectionStateChanged(int state);
}
