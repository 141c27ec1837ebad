package com.norletor.homescreen.clientapi;

import android.content.ContentValues;
import android.net.Uri;

/**
 * Shortcuts on the home screen, kept in the home-screen app's recent and favourites lists.
 */
public interface IHomeScreenAPI {
    Uri insert(ShortcutEntry entry, Where where);

    int remove(Uri key, Where where);

    int remove(ShortcutEntry entry, Where where);

    int update(ShortcutEntry entry);

    int update(String oldUri, ContentValues values);

    boolean entryExists(Uri key, Where where);
}
