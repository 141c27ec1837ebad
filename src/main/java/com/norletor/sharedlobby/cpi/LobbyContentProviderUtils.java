package com.norletor.sharedlobby.cpi;

import android.content.ContentUris;
import android.net.Uri;

/**
 * URIs of the lobby content provider interface, built from the provider's base URI.
 */
public final class LobbyContentProviderUtils {

    static final String METADATA_SELECTION = "name= ?";

    private LobbyContentProviderUtils() {
    }

    public static Uri entriesUriFromBaseUri(Uri baseUri) {
        return baseUri.buildUpon().appendPath(BaseLobbyContentProvider.ENTRIES_PATH).build();
    }

    public static Uri settingsUriFromBaseUri(Uri baseUri) {
        return baseUri.buildUpon().appendPath(BaseLobbyContentProvider.SETTINGS_PATH).build();
    }

    public static Uri entryUriFromBaseUri(Uri baseUri, long id) {
        return ContentUris.withAppendedId(entriesUriFromBaseUri(baseUri), id);
    }

    /**
     * The metadata field a selection of the form "name = ?" asks for; null for any other
     * selection or when no argument is given.
     */
    public static String parseMetadataFieldName(String selection, String[] selectionArgs) {
        if (selection == null || selectionArgs == null || selectionArgs.length != 1) {
            return null;
        }
        if (!selection.replaceAll("\\s", "").equals("name=?")) {
            return null;
        }
        return selectionArgs[0];
    }
}
