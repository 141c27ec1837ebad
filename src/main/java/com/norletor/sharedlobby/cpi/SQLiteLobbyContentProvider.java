package com.norletor.sharedlobby.cpi;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.FileObserver;
import android.util.Log;

import com.norletor.commonframework.SMARTUserHandle;
import com.norletor.sharedlobby.db.DateBasedGroupingCursorWrapper;
import com.norletor.sharedlobby.db.LobbySQLiteStore;
import com.norletor.sharedlobby.db.WBDbMigration;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Content provider API implementation using SQLite DB.
 */

public class SQLiteLobbyContentProvider extends BaseLobbyContentProvider
{
    private static final String TAG = SQLiteLobbyContentProvider.class.getSimpleName();

    protected SQLiteDatabase db;
    protected LobbySQLiteStore store;

    private Map<String, FileObserver> observers = new HashMap<>();

    private void lazyDbInit() {
        // If opening the db fails, store and db stay null and opening is
        // retried on the next content provider call.
        if( this.store==null )
        {
            try {
                // For the default user, migration must succeed before the store is opened. A
                // failure throws into the catch below and leaves store and db null.
                if( SMARTUserHandle.isDefaultUser() && !WBDbMigration.migrate(getContext()) ) {
                    throw new IllegalStateException("kappWhiteboard db should be moved to shared storage");
                }
                this.store = new LobbySQLiteStore(getContext());

                // db is only opened once; later retries reuse an existing handle.
                if (this.db == null) {
                    this.db = this.store.getWritableDatabase();
                }
            }
            catch ( Exception ex )
            {
                Log.e( TAG, "Cannot create db this time!", ex);
                this.store = null;
                this.db = null;
            }
        }
    }

    protected Cursor wrapEntryCursor( Cursor cursor )
    {
        lazyDbInit();
        // Every entry cursor handed out goes through the date-based grouping wrapper.
        return new DateBasedGroupingCursorWrapper(getContext(), cursor);
    }

    @Override
    protected Cursor buildEntryCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        lazyDbInit();
        Cursor cursor = this.store.queryEntries(projection, selection, selectionArgs, sortOrder);
        Log.d( TAG, "Date based grouping cursor wrapper");
        return wrapEntryCursor( cursor );
    }

    @Override
    protected Cursor buildEntriesCursor(String[] projection)
    {
        lazyDbInit();
        return this.store.queryEntriesMetadata(projection);
    }

    @Override
    protected File getFileForEntry(long entryID, String path, boolean forWriting)
    {
        lazyDbInit();

        File entryFile = null;

        // Writers and readers may get different files for the same entry and path, so forWriting
        // must match the intended use.
        if (forWriting)
        {
            entryFile = this.store.writePathFromID(entryID, path);
        }
        else
        {
            entryFile = this.store.readPathFromID(entryID, path);
        }
        return entryFile;
    }

    @Override
    public void shutdown()
    {
        // Observers are stopped before the base shutdown so no file event arrives after it.
        for ( FileObserver obs : observers.values()) {
            obs.stopWatching();
        }

        super.shutdown();
    }

    @Override
    public boolean onCreate()
    {
        boolean result = super.onCreate();
        lazyDbInit();
        return result;
    }

    @Override
    protected void startObserving(final Uri uri, final File dir)
    {
        // Watches the parent of dir for MODIFY only. The map holds one entry per dir path, and
        // a later call for the same dir replaces that entry.
        FileObserver observer = new FileObserver(dir.getParent(), FileObserver.MODIFY)
        {
            @Override
            public void onEvent(int event, String path)
            {
                Log.d(TAG, "Path: " + path + ", Event: " + event);

                // we care only for modifications
                if( event == FileObserver.MODIFY )
                {
                    Log.d(TAG, "File updated: " + path + " notifying: " + uri);

                    // FileObserver delivers events on its own thread, so onUpdate runs off the
                    // caller's thread.
                    SQLiteLobbyContentProvider.this.onUpdate(uri);
                }
            }
        };

        observer.startWatching();
        observers.put(dir.getPath(), observer);
    }

    @Override
    protected void stopObserving(Uri uri, File dir) {
        // Observers are keyed by the dir they were started for.
        FileObserver observer = observers.get( dir.getPath() );
        if( observer==null )
            return;

        // The observer stays in the map after stopping; shutdown stops it again.
        observer.stopWatching();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        lazyDbInit();
        Log.d( TAG, "query: " + uri);

        // Only entry metadata (8) is answered here; every other match goes to the base provider.
        int match_result = matcher.match(uri);
        // 8: entry metadata
        if( match_result == 8 )
        {
            return buildMetadataCursor(uri, projection, selection, selectionArgs, sortOrder);
        }
        else
        {
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Override
    protected void moveContentTransferToContent( final long entryID )
    {
        lazyDbInit();
        this.store.moveContentTransferToContent( entryID );
    }

    @Override
    protected void onContentTransfered()
    {
        // Turns back on the notifications that insert switches off while creating an entry.
        this.enableNotifications();
    }

    /**
     * Builds a Cursor that will return a String from a field.
     *
     * @param uri metadata URI of the entry
     * @return Cursor containing single field; null if no field name is given
     */
    private Cursor buildMetadataCursor(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A metadata URI has one segment after the entry id.
        long id = getIDFromUri(uri, 1);

        String fieldName = LobbyContentProviderUtils.parseMetadataFieldName(selection, selectionArgs);

        if (fieldName == null)
            return null;

        String[] columns = new String[] { "value" };
        MatrixCursor cursor = new MatrixCursor(columns);
        String value = this.store.readMetadata(id, fieldName);
        // A missing field yields an empty cursor rather than null.
        if (value != null) {
            cursor.addRow(new Object[]{value});
        }
        return cursor;
    }

    @Override
    protected Cursor queryByID(long id) {
        lazyDbInit();
        return wrapEntryCursor( this.store.queryEntry(id) );
    }

    @Override
    protected Cursor buildSettingsCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        lazyDbInit();
        // Settings are read straight from the database, not through the store.
        return this.db.query( "settings", projection, selection, selectionArgs,null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        lazyDbInit();
        Log.d( TAG, "insert: " + uri + " Content: " + values);

        Uri result = null;

        int match_result = matcher.match(uri);

        // See if the app wants to create a new entry (2: entries)
        if (match_result == 2)
        {
            // When inserting entry, we want to update notifications manually.
            disableNotifications();

            long entryID = this.store.createEntry(values);

            // The new entry's URI is the entries URI with the new id appended.
            result = uri.buildUpon().appendPath(Long.toString(entryID)).build();

            // Inform everyone that DB has been updated.
            onUpdate(result);
        }
        // Or if they just want to add a setting (7: settings)
        else if( match_result==7)
        {
            this.db.insert( "settings", null, values );

            // A retention policy setting removes entries older than the given number of days.
            if( values.getAsString( "name" ).equals( "RetentionPolicyDays" ))
                removeStaleEntries(values.getAsInteger( "value" ) );
        }
        // 8: entry metadata
        else if( match_result==8)
        {
            long entryID = getIDFromUri( uri,1 );
            String metaDataName = values.getAsString( "name" );
            if( metaDataName==null )
                return null;
            this.store.writeMetadata( entryID, metaDataName, values.getAsString( "value" ) );
            // The field name is appended without encoding, so it must already be a valid path
            // segment.
            result = uri.buildUpon().appendEncodedPath( metaDataName ).build();
        }
        return result;
    }

    /**
     * Deletes entries that have a modified date older than the specified number of days.
     * @param retentionPolicyDays indicates what entries should be deleted.
     */
    private void removeStaleEntries(int retentionPolicyDays)
    {
        this.store.deleteStaleEntries( retentionPolicyDays );
    }

    /**
     * Removes an entry specified its ID.
     *
     * @param entryID Entry ID entry to delete.
     * @return number of entries deleted
     */
    private int deleteEntry(long entryID)
    {
        return this.store.deleteEntry( entryID );
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        lazyDbInit();
        Log.d( TAG, "Delete: " + uri + " selection: " + selection + " Args: " + selectionArgs);

        int result = 0;

        int match_result = matcher.match(uri);

        // See if the app specified a delete of a specific entry (6: entry)
        if (match_result == 6)
        {
            // The id is the last path segment of the entry URI.
            long id = ContentUris.parseId( uri );
            result = deleteEntry(id);

            Log.d( TAG, "Deleted: " + result + " entries.");

            // Listeners are only told when a row was actually removed.
            if( result > 0 )
            {
                Log.d( TAG, "Notifying deletion of entry: " + uri);
                onUpdate( uri );
            }
        }
        // 8: entry metadata
        else if( match_result==8)
        {
            long entryID = getIDFromUri( uri,1 );
            String metaDataName = LobbyContentProviderUtils.parseMetadataFieldName( selection, selectionArgs );
            if( metaDataName==null )
                return 0;

            // Writing a null value is how a metadata field is removed.
            result = this.store.writeMetadata( entryID, metaDataName, null );
        }
        // Or if the app specified a full entry delete (2: entries).
        else if (match_result == 2)
        {
            // Matching entries are deleted one by one, but only one notification is sent, even
            // when nothing matched. This branch always returns 0.
            deleteEntries(selection, selectionArgs);

            // Generate a single update event for the deletion.
            onUpdate(uri);
        }
        return result;
    }

    /**
     * Deletes entries that meet the selection and selectionArgs specifications.
     *
     * @param selection
     * @param selectionArgs
     */
    private void deleteEntries(String selection, String[] selectionArgs)
    {
        Cursor entries = null;

        try
        {
            entries = this.store.queryEntries(null, selection, selectionArgs, null);

            int idCol = entries.getColumnIndex("_id");

            // Without an _id column no entry can be identified, so nothing is deleted.
            if ( idCol < 0 )
            {
                return;
            }

            for (boolean hasEntries = entries.moveToFirst(); hasEntries; hasEntries = entries.moveToNext())
            {
                long id = entries.getLong( idCol );
                this.store.deleteEntry(id);
            }
        }
        finally
        {
            if( entries != null )
            {
                entries.close();
            }
        }
    }

    @Override
    protected void updateLastModified(Uri uri) {
        long id = ContentUris.parseId( uri );
        lazyDbInit();
        this.store.updateLastModified( id, System.currentTimeMillis() );
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        lazyDbInit();
        Log.d( TAG, "update: " + uri + " values: " + values + " selection: " + selection + " Args: " + selectionArgs);

        int result = 0;
        int match_result = matcher.match(uri );

        // See if the app wants to update a given entry (6: entry).
        if( match_result==6 )
        {
            long id = ContentUris.parseId( uri );

            // autosaveAction is an instruction, not a column. It is taken out of the passed values
            // before they reach the store.
            if( values.containsKey( "autosaveAction" ) )
            {
                int autosaveAction = values.getAsInteger( "autosaveAction" );
                Log.d(TAG, "Autosave action specified: " + autosaveAction );

                // This key is just an action, we don't actually want to store it in the db as a column.
                values.remove( "autosaveAction" );

                executeAutosaveAction(id, autosaveAction);

                // If that's all that was in the content values, then no other DB updating needs to occur.
                if( values.size()==0 )
                {
                    // An action-only update reports one row without touching any column.
                    onUpdate(uri);
                    return 1;
                }
            }

            if( values.containsKey( "ExpectedContentSize" ) )
            {
                int expectedContentSize = values.getAsInteger( "ExpectedContentSize" );
                Log.d(TAG, "Updating expected content size: " + expectedContentSize );

                // This key is special - we don't actually want to store it in the db as a column.
                values.remove( "ExpectedContentSize" );

                this.store.setExpectedContentTransferSize( id, expectedContentSize );
            }

            // Only the keys left after the special ones are removed are written to the entry.
            result = this.store.updateWithClientSpecifiableModifiedTime( id, values );

            // Inform everyone that DB has been updated.
            onUpdate(uri);

            Log.d( TAG, "Updated: " + result + " entries.");
        }
        // 7: settings
        else if(match_result == 7 )
        {
            // Pruning runs before the update, even if no setting row exists yet. In that case
            // ContentProviderLobby follows up with an insert, which prunes again.
            if (values.getAsString("name").equals("RetentionPolicyDays"))
                removeStaleEntries(values.getAsInteger( "value" ));

            result = this.db.update("settings", values, "name= ?", new String[]{values.getAsString( "name" )});
        }
        // 8: entry metadata
        else if(match_result == 8 )
        {
            long entryID = getIDFromUri( uri, 1 );
            String metaDataName = LobbyContentProviderUtils.parseMetadataFieldName( selection, selectionArgs );
            if( metaDataName==null )
                return 0;

            result = this.store.writeMetadata( entryID, metaDataName, values.getAsString( "value" ) );
        }

        return result;
    }

    /*
    *
    * Returns the entry ID, which is the path segment found nbArgs segments
    * before the end of the provided URI.
    *
    * @param uri URI that correspond to an entry (root or for instance a thumbnail)
    * @param nbArgs int: number of path segments following the ID in the URI
    *
    * @return the ID of the entry
    * */
    private long getIDFromUri( Uri uri,int nbArgs )
    {
        List<String> uriList = uri.getPathSegments();
        // Example: for path entries/42/thumb and nbArgs 1, there are 3 segments and index 1 gives
        // 42. A non-numeric segment throws NumberFormatException.
        long id = Long.parseLong( uriList.get( uriList.size() - (nbArgs + 1) ) );
        return id;
    }

    private void executeAutosaveAction(long id, int action)
    {
        // Only 1, 2 and 3 have an effect; any other value leaves the entry's autosave state
        // unchanged.
        switch (action)
        {
            case 1: // begin
                this.store.beginAutosaveEntry(id);
                break;

            case 2: // commit
                this.store.commitAutosaveEntry(id);
                break;

            case 3: // revert
                this.store.revertAutosaveEntry(id);
                break;

            default:
                // Unknown action, do nothing
            break;
        }
    }
}
