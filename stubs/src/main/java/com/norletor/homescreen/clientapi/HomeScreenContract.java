package com.norletor.homescreen.clientapi;

import android.net.Uri;

/**
 * Stand-in for the home-screen app's provider contract: the URIs of its recent and favourites
 * lists and of the shortcuts in them.
 */
public final class HomeScreenContract {
    public static final String AUTHORITY = "com.norletor.homescreen.shortcuts";
    public static final Uri CONTENT_URI_RECENT = Uri.parse("content://" + AUTHORITY + "/recent");
    public static final Uri CONTENT_URI_FAVOURITES = Uri.parse("content://" + AUTHORITY + "/favourites");
    public static final Uri CONTENT_URI_SHORTCUTS = Uri.parse("content://" + AUTHORITY + "/shortcuts");

    private HomeScreenContract() {
    }
}
