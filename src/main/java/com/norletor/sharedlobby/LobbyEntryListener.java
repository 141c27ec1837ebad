/*
 * Notified when an entry changes; FullEntry marks the whole entry as updated.
 */
package com.norletor.sharedlobby;

public interface LobbyEntryListener {

    enum UpdatedField {
        FullEntry
    }

    void entryUpdated(LobbyEntry entry, UpdatedField field);
}
