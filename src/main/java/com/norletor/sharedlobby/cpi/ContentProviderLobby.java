/*
 * Implements a lobby on the client side by talking to a content provider at a base URI through the
 * context's ContentResolver. New entries are inserted under the entries path, then read back from
 * the returned URI as lazily loaded cursor entries, and queryEntry(long) resolves an id the same
 * way. The retention-days setting is kept as a name/value row under the settings path; it is
 * updated first and inserted only if no row matched. batchUpdate runs a caller's block with the
 * provider's change notifications switched off, which requires the provider to live in the same
 * process.
 */
package com.norletor.sharedlobby.cpi;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.norletor.sharedlobby.Lobby;
import com.norletor.sharedlobby.LobbyEntry;
import com.norletor.sharedlobby.ui.LobbyActivity;

/**
 * This class provides access to a Content Provider based lobby.
 */
public class ContentProviderLobby implements Lobby
{
    final protected Context context;
    final protected Uri baseUri;
    /**
     * Cached from the context once at construction; most provider calls here go through it.
     */
    final protected ContentResolver resolver;

    private static final String TAG =
        com.norletor.sharedlobby.Lobby.class.getSimpleName();

    private static final String COLUMN_SETTING_NAME = "name";
    private static final String COLUMN_SETTING_VALUE = "value";
    private static final String SETTING_RETENTION_POLICY_DAYS =
        "RetentionPolicyDays";
    /**
     * Returned by getRetentionPolicyDays when the settings query gives no cursor, no row, or no
     * value column.
     */
    private static final int RETENTION_POLICY_DEFAULT = -1;

    public ContentProviderLobby(Context _context, Uri _baseUri)
    {
        this.context = _context;
        this.baseUri = _baseUri;
        this.resolver = this.context.getContentResolver();
    }

    /**
     * The provider at baseUri must be a local BaseLobbyContentProvider, because its notification
     * switches are reached by downcasting the client's local provider.
     */
    public void batchUpdate(Runnable doUpdate)
    {
        // Change notifications are disabled while the update runs.

        ContentProviderClient client = this.resolver.acquireContentProviderClient(this.baseUri);

        try
        {
            // The provider is expected to be a local instance, so it is
            // downcast to its local type to disable notifications.
            ContentProvider provider = client.getLocalContentProvider();
            BaseLobbyContentProvider bcp = (BaseLobbyContentProvider)provider;

            bcp.disableNotifications();

            try
            {
                // Do actions that require the content provider and notifications to be
                // in this state.
                doUpdate.run();
            }
            finally
            {
                // Re-enabled in finally so that a doUpdate that throws does not leave
                // notifications off.
                bcp.enableNotifications();
            }
        }
        finally
        {
            // The client is released even when the cast, the notification switch or the update
            // throws.
            client.release();
        }
    }

    @Override
    public LobbyEntry createEntry(String shortDesc)
    {
        // A modified date of 0 makes the three-argument overload store the current time instead.
        return createEntry(shortDesc, null, 0);
    }

    @Override
    public LobbyEntry createEntry(String shortDesc, long modifiedDate)
    {
        return createEntry(shortDesc, null, modifiedDate);
    }

    @Override
    public LobbyEntry createEntry(String shortDesc, String groupName, long modifiedDate)
    {
        // The insert target is the base URI plus one "entries" path segment.
        Uri createURI = this.baseUri.buildUpon().appendPath("entries").build();

        ContentValues values = new ContentValues();

        // The user can specify a modified date explicitly instead of using the current time.
        values.put("ModifiedDate", modifiedDate == 0 ? System.currentTimeMillis() : modifiedDate);

        // Null description or group is left out of the values instead of being stored as null.
        if (shortDesc != null)
        {
            values.put("ShortDesc", shortDesc);
        }

        if (groupName != null)
        {
            values.put("GroupName", groupName);
        }

        Uri resultUri = this.resolver.insert(createURI, values);

        // A null URI means the provider created no entry, so there is nothing to read back.
        if (resultUri == null)
        {
            return null;
        }

        // The entry is re-read from the URI the provider returned, so this can still be null if
        // that row is not found.
        return queryEntry(resultUri);
    }

    @Override
    public LobbyEntry createEntry()
    {
        return createEntry(null);
    }

    @Override
    public void setRetentionPolicyDays( int retentionPolicyDays )
    {
        ContentValues values = new ContentValues();
        values.put( COLUMN_SETTING_NAME, SETTING_RETENTION_POLICY_DAYS );
        values.put( COLUMN_SETTING_VALUE, retentionPolicyDays );

        Uri settingsURI = getSettingsURI();

        // The match is on the name column equal to RetentionPolicyDays, and the day count goes in
        // the value column.
        int rowsUpdated = this.resolver.update(settingsURI, values, COLUMN_SETTING_NAME + "= ?", new String[]{SETTING_RETENTION_POLICY_DAYS});

        // If no rows were updated, insert row instead
        if (rowsUpdated == 0)
            this.resolver.insert( settingsURI, values );
    }

    @Override
    public int getRetentionPolicyDays()
    {
        Uri settingsURI = getSettingsURI();
        Cursor cursor = this.resolver.query(settingsURI, null, COLUMN_SETTING_NAME + "= ?", new String[]{SETTING_RETENTION_POLICY_DAYS}, null);
        if( cursor == null )
            return RETENTION_POLICY_DEFAULT;

        int value = RETENTION_POLICY_DEFAULT;
        // Only the first matching row is read; an empty cursor keeps the -1 default.
        if( cursor.moveToFirst() )
        {
            int index = cursor.getColumnIndex( COLUMN_SETTING_VALUE );
            if( index >=0 )
                value = cursor.getInt( index );
        }
        cursor.close();

        return value;
    }

    @Override
    public int queryEntryCount()
    {
        Uri entriesURI = getEntriesURI();
        Cursor cursor = null;
        try
        {
            // The count(*) projection asks for one aggregate column, so the count is read from
            // column 0.
            cursor = this.resolver.query( entriesURI, new String[]{"count(*)"}, null, null, null );
            if( cursor == null )
                return 0;

            cursor.moveToFirst();
            return cursor.getInt( 0 );
        }
        finally
        {
            if( cursor != null )
                cursor.close();
        }
    }

    private Uri getEntriesURI()
    {
        return LobbyContentProviderUtils.entriesUriFromBaseUri( this.baseUri );
    }

    private Uri getSettingsURI()
    {
        return LobbyContentProviderUtils.settingsUriFromBaseUri( this.baseUri );
    }

    private LobbyEntry queryEntry(Uri uri)
    {
        // The entry loads its fields from the URI on demand; exists() lets a URI with no row give
        // null instead of an empty entry.
        ContentProviderLazyLoadCursorLobbyEntry entry = new ContentProviderLazyLoadCursorLobbyEntry(context.getContentResolver(), uri);
        if (!entry.exists()) {
            return null;
        }
        return entry;
    }

    @Override
    public LobbyEntry queryEntry(long id)
    {
        Uri entryUri = LobbyContentProviderUtils.entryUriFromBaseUri(this.baseUri, id);
        return queryEntry(entryUri);
    }

    public void openLobbyActivity( Activity activity )
    {
        // The base URI is passed as the intent data so the activity opens this same lobby.
        Intent intent = new Intent( activity, LobbyActivity.class);
        intent.setData( this.baseUri );
        activity.startActivity(intent);
    }
}
