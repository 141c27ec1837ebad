package com.norletor.sharedlobby;

/**
 * A store of whiteboard entries with a retention policy.
 */
public interface Lobby {

    LobbyEntry createEntry();

    LobbyEntry createEntry(String shortDesc);

    LobbyEntry createEntry(String shortDesc, long modifiedDate);

    LobbyEntry createEntry(String shortDesc, String groupName, long modifiedDate);

    /**
     * Entries older than the given number of days are removed; a negative value keeps them all.
     */
    void setRetentionPolicyDays(int days);

    int getRetentionPolicyDays();

    int queryEntryCount();

    /**
     * @return the entry, or null if no entry has this id
     */
    LobbyEntry queryEntry(long id);
}
