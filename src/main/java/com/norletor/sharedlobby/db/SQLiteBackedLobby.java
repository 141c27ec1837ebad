/*
 * Keeps a lobby of entries in a SQLite database reached through a LobbySQLiteStore. The store does
 * the row work (creating, deleting, stale cleanup, autosave, file paths), while settings, counts
 * and subdirectory listing query the database handle directly. Query cursors are wrapped in a
 * grouping cursor wrapper and turned into entry objects, one at a time or all at once by the
 * iterator class. Entries keep content, thumbnails and extra files as files at paths the store
 * gives out. When a close-notifying stream is closed, the entry's last-modified time is updated
 * and the single registered listener gets the re-read entry.
 */
package com.norletor.sharedlobby.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.norletor.commonframework.SMARTUserHandle;
import com.norletor.sharedlobby.GroupingType;
import com.norletor.sharedlobby.Lobby;
import com.norletor.sharedlobby.LobbyEntry;
import com.norletor.sharedlobby.LobbyEntryListener;
import com.norletor.sharedlobby.LobbyFilter;
import com.norletor.sharedlobby.LobbySource;
import com.norletor.sharedlobby.util.CloseNotifyingFileOutputStream;
import com.norletor.sharedlobby.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SQLiteBackedLobby implements Lobby, LobbySource {

    private static final String TAG = SQLiteBackedLobby.class.getSimpleName();

    private static final String SETTING_RETENTION_POLICY_DAYS = "RetentionPolicyDays";
    /**
     * Returned by getRetentionPolicyDays when no stored value can be read.
     */
    protected static final int RETENTION_POLICY_DEFAULT = -1;

    protected LobbySQLiteStore store;
    protected SQLiteDatabase db;
    protected LobbyEntryListener listener;
    protected final Context context;
    private final Delegate delegate;
    /**
     * Passed as the where clause in queryItemList, with no selection arguments, so it must not
     * contain ? placeholders; null selects every row.
     */
    protected String selection;
    /**
     * Subdirectory name under an entry's storage for extra files, giving paths such as
     * "files/<extraName>".
     */
    protected static final String FILES_ID = "files";
    protected static final String THUMBNAIL_ID = "thumbnail";

    /**
     * Takes an injected store and skips the migration step that the public constructor runs.
     */
    static SQLiteBackedLobby createForTesting(Context context, Delegate delegate,
                                              LobbySQLiteStore store) {
        return new SQLiteBackedLobby(context, delegate, store);
    }

    private SQLiteBackedLobby(Context context, Delegate delegate, LobbySQLiteStore store) {
        this.context = context;
        this.delegate = delegate;
        this.store = store;
        this.db = store.getWritableDatabase();
    }

    public SQLiteBackedLobby(Context context, Delegate delegate) {
        this.context = context;
        this.delegate = delegate;

        // Only the default user runs the migration, and it runs before the store is created and
        // the writable database is opened.
        if (SMARTUserHandle.isDefaultUser()) {
            WBDbMigration.migrate(context);
        }

        this.store = new LobbySQLiteStore(context);
        this.db = this.store.getWritableDatabase();
    }

    /**
     * Writes the time through the store, then re-reads the entry so the listener sees the new
     * value.
     */
    protected void updateLastModified(long entryId, long time) {
        store.updateLastModified(entryId, time);
        notifyChangeListener(entryId);
    }

    protected void updateLastModified(long entryId) {
        updateLastModified(entryId, System.currentTimeMillis());
    }

    /**
     * Does nothing when no listener is registered or the entry can no longer be read, for example
     * after it was deleted.
     */
    private void notifyChangeListener(long entryID) {
        if (listener == null) {
            return;
        }
        Log.d(TAG, "Notifying change in item: " + entryID);
        LobbyEntry entry = queryEntry(entryID);
        if (entry == null) {
            Log.d(TAG, "Notify change listener for null entry.  Not notifying.");
            return;
        }
        listener.entryUpdated(entry, LobbyEntryListener.UpdatedField.FullEntry);
    }

    protected GroupingCursorWrapper createGroupingCursorWrapper(Context context, Cursor cursor) {
        return new GroupingCursorWrapper(context, cursor);
    }

    protected SQLiteBackedCursorLobbyEntry createLobbyEntry(Context context, Cursor cursor) {
        return new SQLiteBackedCursorLobbyEntry(context, cursor);
    }

    public void setSelection(String selection) {
        this.selection = selection;
    }

    @Override
    public LobbyEntry createEntry() {
        // Each shorter overload fills in defaults (null metadata or description, average size 0)
        // and ends in the four-argument version.
        return createEntry(null, 0);
    }

    @Override
    public LobbyEntry createEntry(String metaData) {
        return createEntry(metaData, 0);
    }

    @Override
    public LobbyEntry createEntry(String metaData, long averageContentSize) {
        return createEntry(metaData, null, averageContentSize);
    }

    @Override
    public LobbyEntry createEntry(String metaData, String shortDescription, long averageContentSize) {
        // The new row is read back by id, so the caller gets a fully populated entry, or null if
        // the row can't be queried.
        long id = store.createEntry(metaData, shortDescription, averageContentSize);
        return queryEntry(id);
    }

    @Override
    public void setRetentionPolicyDays(int days) {
        // Upsert: update the row whose name matches; if no row changed, insert one. The first call
        // with 30 inserts name=RetentionPolicyDays, value=30, and later calls update that row.
        ContentValues cv = new ContentValues();
        cv.put("name", SETTING_RETENTION_POLICY_DAYS);
        cv.put("value", days);
        int updated = db.update("settings", cv, "name= ?", new String[]{
                SETTING_RETENTION_POLICY_DAYS
        });
        if (updated == 0) {
            db.insert("settings", null, cv);
        }
        // Stale entries are removed as soon as the new value is stored, using the value just
        // passed in.
        removeStaleEntries(days);
    }

    private void removeStaleEntries(int days) {
        store.deleteStaleEntries(days);
    }

    @Override
    public int getRetentionPolicyDays() {
        Cursor cursor = null;
        try {
            cursor = db.query("settings", new String[]{
                    "value"
            }, "name= ?", new String[]{
                    SETTING_RETENTION_POLICY_DAYS
            }, null, null, null);
            // A null cursor, an empty result or a missing value column all fall back to -1.
            if (cursor == null) {
                return RETENTION_POLICY_DEFAULT;
            }
            if (!cursor.moveToFirst()) {
                return RETENTION_POLICY_DEFAULT;
            }
            int index = cursor.getColumnIndex("value");
            if (index < 0) {
                return RETENTION_POLICY_DEFAULT;
            }
            return cursor.getInt(index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public int queryEntryCount() {
        Cursor cursor = null;
        try {
            cursor = db.query("entries", new String[]{
                    "count(*) AS count"
            }, null, null, null, null, null);
            if (cursor == null) {
                return 0;
            }
            if (!cursor.moveToFirst()) {
                return 0;
            }
            // The query has a single count column, so index 0 holds the total.
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void deleteEntry(long id) {
        store.deleteEntry(id);
    }

    @Override
    public void deleteAllEntries() {
        // Deletes through the store each entry that the current selection matches. Then it removes
        // every row of the entries table directly, including rows the selection excluded.
        Iterator<LobbyEntry> entries = queryItemList(null);
        while (entries.hasNext()) {
            LobbyEntry lobbyEntry = entries.next();
            store.deleteEntry(lobbyEntry.getID());
        }
        db.delete("entries", null, null);
    }

    @Override
    public Iterator<LobbyEntry> queryItemList(LobbyFilter filter) {
        // Only the selection field shapes this query; the filter argument is not passed on.
        Cursor cursor = store.queryEntries(null, selection, null, null);
        return new CursorWrapperEntryIterator(context, createGroupingCursorWrapper(context, cursor));
    }

    @Override
    public Iterator<LobbyEntry> queryItemList(LobbyFilter filter, GroupingType grouping) {
        // Grouping is ignored; the result is the same as the one-argument overload.
        return queryItemList(filter);
    }

    @Override
    public Iterator<String> querySubDirectories(String directory) {
        // A null or empty directory becomes "", which matches every path, and any other value gets
        // a trailing slash, so "docs" becomes "docs/" and does not match "docsOld/x".
        if (TextUtils.isEmpty(directory)) {
            directory = "";
        } else if (!directory.endsWith("/")) {
            directory += "/";
        }
        // Matches rows whose Path starts with the prefix, by comparing the first length(prefix)
        // characters.
        Cursor cursor = store.queryEntries(new String[]{
                "Path"
        }, "substr(Path, 1, length(?)) = ?", new String[]{
                directory, directory
        }, null);
        if (cursor == null) {
            return Collections.emptyListIterator();
        }
        Set<String> result = new HashSet<>();
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex("Path"));
                // Keeps only the first component after the prefix: with "docs/", path
                // "docs/a/b.wb" yields "a" and path "docs/c.wb" yields "c.wb". The set removes
                // duplicates, and its order is unspecified.
                String subpath = path.substring(directory.length());
                int slashIndex = subpath.indexOf('/');
                if (slashIndex < 0) {
                    result.add(subpath);
                } else {
                    result.add(subpath.substring(0, slashIndex));
                }
            }
        } finally {
            cursor.close();
        }
        return result.iterator();
    }

    @Override
    public LobbyEntry queryEntry(long id) {
        Cursor cursor = null;
        try {
            cursor = store.queryEntry(id);
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                return null;
            }
            // The cursor is closed in finally once this returns, so the entry is built while the
            // cursor is on the first row.
            return createLobbyEntry(context, createGroupingCursorWrapper(context, cursor));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void openEntry(LobbyEntry entry, Bundle arguments) {
        // Opening is handed to the delegate; with no delegate the call does nothing.
        if (delegate != null) {
            delegate.openEntry(entry);
        }
    }

    @Override
    public void registerChangeListener(LobbyEntryListener listener) {
        // There is a single listener slot, so registering replaces any earlier listener.
        this.listener = listener;
    }

    @Override
    public void unregisterChangeListener(LobbyEntryListener listener) {
        // Clears the slot whatever listener is passed.
        this.listener = null; // TODO: what if multiple listeners?
    }

    protected boolean update(long id, ContentValues values) {
        // True when the store reports at least one changed row.
        return store.updateWithModifiedTime(id, values) > 0;
    }

    /**
     * Reads every row into a list in the constructor and closes the cursor there, so iteration
     * holds no cursor. The cursor's getCount is called before any null check.
     */
    protected class CursorWrapperEntryIterator implements Iterator<LobbyEntry> {
        ArrayList<LobbyEntry> entries = null;
        int idx = 0;

        public CursorWrapperEntryIterator(Context context, Cursor cursor) {
            entries = new ArrayList<>();
            entries.ensureCapacity(cursor.getCount());
            try {
                boolean entriesLeft = cursor.moveToFirst();
                while (entriesLeft) {
                    // Each entry is built from the shared cursor at its current row before the
                    // cursor moves on.
                    LobbyEntry entry = createLobbyEntry(context, cursor);
                    entries.add(entry);
                    entriesLeft = cursor.moveToNext();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        @Override
        public boolean hasNext() {
            return idx < entries.size();
        }

        @Override
        public LobbyEntry next() {
            // Returns null instead of throwing once the list is used up.
            if (hasNext()) {
                return entries.get(idx++);
            }
            return null;
        }

        @Override
        public void remove() {
            // Removes the element last returned and steps back one place so nothing is skipped.
            // After two next calls idx is 2; remove deletes index 1 and sets idx to 1, so the next
            // call returns the former third element.
            entries.remove(--idx);
        }
    }


    protected class SQLiteBackedCursorLobbyEntry extends CursorLobbyEntry implements LobbyEntry {

        public SQLiteBackedCursorLobbyEntry(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public void setDescription(String description) {
            ContentValues values = new ContentValues();
            values.put("ShortDesc", description);
            // The local field is updated even if the database update changed no row.
            SQLiteBackedLobby.this.update(id, values);
            this.description = description;
        }

        @Override
        public void setPath(String path) {
            ContentValues values = new ContentValues();
            values.put("PATH", path);
            SQLiteBackedLobby.this.update(id, values);
            this.path = path;
        }

        /**
         * Copies the stream into the entry's "content" file. Closing the stream refreshes
         * last-modified and notifies the listener. An IOException is swallowed and reported as
         * false.
         */
        @Override
        public boolean writeContent(InputStream content) {
            OutputStream out = null;
            try {
                out = new CloseNotifyingFileOutputStream(
                        store.writePathFromID(id, "content"));
                ((CloseNotifyingFileOutputStream) out).setListener(new CloseNotifyingFileOutputStream.Listener() {
                    @Override
                    public void streamClosed() {
                        updateLastModified(id);
                    }
                });
                StreamUtils.transferStream(content, out);
                return true;
            } catch (IOException e) {
            }
            return false;
        }

        @Override
        public boolean writeThumbnail(InputStream img) {
            OutputStream out = null;
            try {
                // Same flow as writeContent, aimed at the thumbnail file.
                out = new CloseNotifyingFileOutputStream(
                        store.writePathFromID(id, THUMBNAIL_ID));
                ((CloseNotifyingFileOutputStream) out).setListener(new CloseNotifyingFileOutputStream.Listener() {
                    @Override
                    public void streamClosed() {
                        updateLastModified(id);
                    }
                });
                StreamUtils.transferStream(img, out);
                return true;
            } catch (IOException e) {
            }
            return false;
        }

        @Override
        public boolean delete() {
            SQLiteBackedLobby.this.deleteEntry(id);
            return true;
        }

        @Override
        public InputStream getThumbnailStream() throws FileNotFoundException {
            // Throws FileNotFoundException when the entry has no thumbnail file at that path.
            File thumbFile = store.readPathFromID(id, THUMBNAIL_ID);
            return new FileInputStream(thumbFile);
        }

        @Override
        public InputStream getFileStream(String extraName) throws IOException {
            return new FileInputStream(store.readPathFromID(id, FILES_ID + File.separator + extraName));
        }

        @Override
        public InputStream getContent() throws IOException {
            File contentFile = store.readPathFromID(id, "content");
            return new FileInputStream(contentFile);
        }

        @Override
        public OutputStream continueContent(boolean append) throws IOException {
            // Appends or truncates depending on append. This plain stream does not update
            // last-modified when closed.
            File contentFile = store.writePathFromID(id, "content");
            return new FileOutputStream(contentFile, append);
        }

        @Override
        public OutputStream writeContent(Integer totalSize) throws IOException {
            // Records the expected size, then writes to "content.transfer", a file separate from
            // "content".
            store.setExpectedContentTransferSize(id, totalSize);
            File contentFile = store.writePathFromID(id, "content.transfer");
            return new FileOutputStream(contentFile);
        }

        @Override
        public boolean beginAutosave() {
            // Autosave state is kept by the store; this always reports true.
            store.beginAutosaveEntry(id);
            return true;
        }


        @Override
        public boolean isAutosave() {
            return store.isAutosaveEntry(id);
        }

        @Override
        public void commitAutosave() {
            store.commitAutosaveEntry(id);
        }

        @Override
        public void revertAutosave() {
            store.revertAutosaveEntry(id);
        }

        @Override
        public void writeMetadata(String key, String value) {
            store.writeMetadata(id, key, value);
        }

        @Override
        public String readMetadata(String key) {
            return store.readMetadata(id, key);
        }

        @Override
        public int getContentProgress() {
            return store.getContentProgress(id);
        }

        @Override
        public boolean writeStreamToFile(InputStream content, String extraName) {
            try {
                // Extra files sit under the "files" subdirectory and get the same close
                // notification as content writes.
                String fileName = FILES_ID + File.separator + extraName;
                OutputStream out = new CloseNotifyingFileOutputStream(
                        store.writePathFromID(id, fileName));
                ((CloseNotifyingFileOutputStream) out).setListener(new CloseNotifyingFileOutputStream.Listener() {
                    @Override
                    public void streamClosed() {
                        updateLastModified(id);
                    }
                });

                StreamUtils.transferStream(content, out);
                return true;
            } catch (IOException e) {
            }
            return false;
        }

    }

    /**
     * Receives requests to open an entry; used by openEntry.
     */
    public interface Delegate {
        void openEntry(LobbyEntry entry);
    }
}
