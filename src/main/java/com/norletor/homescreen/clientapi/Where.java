package com.norletor.homescreen.clientapi;

/**
 * The home-screen list a shortcut belongs to.
 */
public enum Where {
    RECENT,
    FAVOURITES
}
