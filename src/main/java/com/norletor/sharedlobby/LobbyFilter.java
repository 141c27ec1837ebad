package com.norletor.sharedlobby;

/**
 * Narrows a lobby listing.
 */
public interface LobbyFilter {
}
