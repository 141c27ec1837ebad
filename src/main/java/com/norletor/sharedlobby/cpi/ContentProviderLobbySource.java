/*
 * Reads, deletes and opens lobby entries through the app's ContentResolver, at URIs built from one
 * provider base URI, and wraps each returned row in a ContentProviderCursorLobbyEntry. List
 * queries fill a list while the cursor is open and close it before returning an iterator.
 * Subdirectory listing asks for the path column with a prefix match and keeps the first name after
 * the prefix. Change listening uses a single ContentObserver on the base URI. Registering again
 * replaces the previous observer, and each notification re-queries the entry whose id is in the
 * changed URI.
 */
package com.norletor.sharedlobby.cpi;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.norletor.sharedlobby.GroupingType;
import com.norletor.sharedlobby.LobbyEntry;
import com.norletor.sharedlobby.LobbyEntryListener;
import com.norletor.sharedlobby.LobbyFilter;
import com.norletor.sharedlobby.LobbySource;
import com.norletor.sharedlobby.db.LobbySQLiteStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The entries of a lobby content provider, for a view in this or another app. Opening an entry
 * asks the app that owns it to view the entry's URI.
 */
public class ContentProviderLobbySource implements LobbySource {
    private static final String TAG = ContentProviderLobbySource.class.getSimpleName();

    private final Context context;
    private final Uri baseUri;
    private final ContentResolver resolver;
    private ContentObserver observer;

    public ContentProviderLobbySource(Context context, Uri baseUri) {
        this.context = context;
        this.baseUri = baseUri;
        this.resolver = context.getContentResolver();
    }

    private Uri getEntriesUri() {
        return LobbyContentProviderUtils.entriesUriFromBaseUri(baseUri);
    }

    /**
     * @return the entry, or null if the provider has no entry with this id
     */
    public LobbyEntry queryItem(long id) {
        // Try-with-resources closes the cursor on every return path. The resolver may hand back a
        // null cursor, which is treated like an empty result.
        try (Cursor cursor = resolver.query(LobbyContentProviderUtils.entryUriFromBaseUri(baseUri, id),
                null, null, null, null)) {
            // An id with no row gives an empty cursor, so moveToFirst is false and the caller gets
            // null rather than an exception.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            return new ContentProviderCursorLobbyEntry(context, cursor, baseUri);
        }
    }

    @Override
    public void deleteEntry(long id) {
        resolver.delete(LobbyContentProviderUtils.entryUriFromBaseUri(baseUri, id), null, null);
    }

    @Override
    public void deleteAllEntries() {
        resolver.delete(getEntriesUri(), null, null);
    }

    @Override
    public Iterator<LobbyEntry> queryItemList(LobbyFilter filter) {
        List<LobbyEntry> entries = new ArrayList<>();
        try (Cursor cursor = resolver.query(getEntriesUri(), null, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                entries.add(new ContentProviderCursorLobbyEntry(context, cursor, baseUri));
            }
        }
        return entries.iterator();
    }

    @Override
    public Iterator<LobbyEntry> queryItemList(LobbyFilter filter, GroupingType grouping) {
        return queryItemList(filter);
    }

    @Override
    public Iterator<String> querySubDirectories(String directory) {
        // Normalises the prefix so it ends in a slash: "a" becomes "a/", "a/" stays as it is, and
        // null or empty becomes "", which lists top-level names.
        String parent = TextUtils.isEmpty(directory) || directory.endsWith("/") ? TextUtils.emptyIfNull(directory)
                : directory + "/";
        Set<String> names = new HashSet<>();
        // SQLite's LIKE also treats % and _ in the prefix as wildcards and ignores ASCII case, so
        // the startsWith check below keeps only true prefix matches.
        try (Cursor cursor = resolver.query(getEntriesUri(), new String[]{LobbySQLiteStore.COLUMN_PATH},
                LobbySQLiteStore.COLUMN_PATH + " LIKE ? || '%'",
                new String[]{parent}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path.startsWith(parent)) {
                    // Keeps the first segment after the prefix, for example "a/b/c" under "a/"
                    // gives "b" and "a/x" gives "x". The set merges duplicates, and a path equal
                    // to the prefix gives "".
                    names.add(path.substring(parent.length()).split("/", 2)[0]);
                }
            }
        }
        return names.iterator();
    }

    @Override
    public void openEntry(LobbyEntry entry, Bundle arguments) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                LobbyContentProviderUtils.entryUriFromBaseUri(baseUri, entry.getID()));
        // Needed because the context may not be an Activity, and starting an activity from another
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (arguments != null) {
            intent.putExtras(arguments);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No app views " + intent.getData(), e);
        }
    }

    /**
     * Holds one listener, like the SQLite-backed lobby. It is told about every entry whose row or
     * files the provider reports changed and that still exists.
     */
    @Override
    public void registerChangeListener(final LobbyEntryListener listener) {
        // Drops any earlier observer first, so at most one listener is served at a time.
        unregisterChangeListener(null);
        // The main-looper handler delivers onChange on the UI thread.
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                List<String> segments = uri == null ? null : uri.getPathSegments();
                // Acts only when the first path segment is the entries path and the second is all
                // digits, for example entries/42 gives id 42. The collection URI and settings URIs
                // are skipped.
                if (segments == null || segments.size() < 2
                        || !BaseLobbyContentProvider.ENTRIES_PATH.equals(segments.get(0))
                        || !TextUtils.isDigitsOnly(segments.get(1))) {
                    return;
                }
                LobbyEntry entry = queryItem(Long.parseLong(segments.get(1)));
                // A null entry means the row no longer exists, so deletions produce no callback.
                if (entry != null) {
                    listener.entryUpdated(entry, LobbyEntryListener.UpdatedField.FullEntry);
                }
            }
        };
        // The descendants flag is true, so notifications for single entry URIs under the base URI
        // arrive here.
        resolver.registerContentObserver(baseUri, true, observer);
    }

    @Override
    public void unregisterChangeListener(LobbyEntryListener listener) {
        // The listener argument is not used. The single observer is cleared, which lets the
        // register call above pass null.
        if (observer != null) {
            resolver.unregisterContentObserver(observer);
            observer = null;
        }
    }
}
