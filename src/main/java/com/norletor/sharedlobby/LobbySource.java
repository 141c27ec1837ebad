package com.norletor.sharedlobby;

import android.os.Bundle;

import java.util.Iterator;

/**
 * The entries a lobby view lists, opens and deletes.
 */
public interface LobbySource {

    void deleteEntry(long id);

    void deleteAllEntries();

    /**
     * Entries newest first, each with the group name it is shown under.
     */
    Iterator<LobbyEntry> queryItemList(LobbyFilter filter);

    Iterator<LobbyEntry> queryItemList(LobbyFilter filter, GroupingType grouping);

    /**
     * The names of the path segments directly below the given directory.
     */
    Iterator<String> querySubDirectories(String directory);

    void openEntry(LobbyEntry entry, Bundle arguments);

    void registerChangeListener(LobbyEntryListener listener);

    void unregisterChangeListener(LobbyEntryListener listener);
}
