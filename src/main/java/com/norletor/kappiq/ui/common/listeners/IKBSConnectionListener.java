/*
 * Callbacks for the board service becoming connected or disconnected.
 */
package com.norletor.kappiq.ui.common.listeners;

public interface IKBSConnectionListener {
    public void onKBSConnected();
    public void onKBSDisconnected();
}
