/*
 * Contract for reaching the board service: callers connect or disconnect, query the connection
 * flag, fetch the IKappService instance and register listeners for connect and disconnect events.
 */
package com.norletor.kappiq.ui.common.factories;

import com.norletor.enw.kapp.board.service.IKappService;
import com.norletor.kappiq.ui.common.listeners.IKBSConnectionListener;

public interface IKBSWrapper {
    public IKappService getKappService();
    public void registerKBSConnectionListener(IKBSConnectionListener listener);
    public void unregisterKBSConnectionListener(IKBSConnectionListener listener);
    public boolean isKBSConnected();
    public void connectToKBS();
    public void disconnectFromKBS();
}
