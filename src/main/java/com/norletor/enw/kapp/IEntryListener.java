/*
 * Callback that receives a lobby entry once it is ready.
 */
package com.norletor.enw.kapp;

import com.norletor.sharedlobby.LobbyEntry;

public interface IEntryListener {
    void onEntryReady(LobbyEntry entry);
}
