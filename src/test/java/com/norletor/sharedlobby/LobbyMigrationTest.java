/*
 * Exercises the two one-time moves into the shared folder. WBDbMigration carries an older database
 * file out of the app's database folder. WBFilesMigration carries numbered entry folders out of
 * the app's files folder. Each test first clears entry folders left in the static shared folder,
 * then builds the old layout by hand and runs the move. It checks where the data ended up, then
 * runs the move again to show that files written later at the old places are left alone.
 */
package com.norletor.sharedlobby;

import static com.norletor.sharedlobby.LobbyTestFiles.BASE_URI;
import static com.norletor.sharedlobby.LobbyTestFiles.read;
import static com.norletor.sharedlobby.LobbyTestFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.norletor.commonframework.SMARTDirs;
import com.norletor.sharedlobby.cpi.ContentProviderLobby;
import com.norletor.sharedlobby.cpi.LobbyContentProviderUtils;
import com.norletor.sharedlobby.db.DateGroupedSQLiteBackedLobby;
import com.norletor.sharedlobby.db.LobbySQLiteStore;
import com.norletor.sharedlobby.db.SQLiteBackedLobby;
import com.norletor.sharedlobby.db.WBDbMigration;
import com.norletor.sharedlobby.db.WBFilesMigration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The one-time moves of an older install's lobby database and entry folders into the shared
 * folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LobbyMigrationTest {
    /**
     * Robolectric gives each test a fresh application, and with it fresh preferences and
     * databases.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        LobbyTestFiles.deleteEntryFolders();
    }

    @Test
    public void databaseMovesToSharedFolderOnce() throws Exception {
        // An older install kept the store in the app's database folder.
        LobbySQLiteStore store = new LobbySQLiteStore(context);
        store.createEntry("from the old app", null, 0);
        store.close();
        // The store is created in the shared folder, written and closed, and its file is renamed
        // to the app's database path, so the old layout holds one entry.
        File shared = new File(SMARTDirs.getSMARTSharedFilesDir(), LobbySQLiteStore.DATABASE_NAME);
        File old = context.getDatabasePath(LobbySQLiteStore.DATABASE_NAME);
        old.getParentFile().mkdirs();
        assertTrue(shared.renameTo(old));
        // The provider's start found no old database and recorded the migration as done.
        context.getSharedPreferences("SharedDbMigration", Context.MODE_PRIVATE).edit().clear().commit();

        // With the recorded completion cleared, opening the lobby and querying it finds the old
        // entry through the shared store, and the file at the old path is gone afterwards.
        SQLiteBackedLobby lobby = new DateGroupedSQLiteBackedLobby(context, null);
        assertEquals("from the old app", lobby.queryItemList(null).next().getDescription());
        assertFalse(old.exists());

        // A file written at the old path after the move must not replace the shared store: migrate
        // still returns true, the old file stays, and the count remains one.
        write(old, "newer store");
        assertTrue(WBDbMigration.migrate(context));
        assertTrue(old.exists());
        assertEquals(1, lobby.queryEntryCount());
    }

    @Test
    public void entryFoldersMoveToSharedFolderOnce() throws Exception {
        // An entry of the old store, without a description, as the old app left it.
        Uri entryUri = context.getContentResolver().insert(
                LobbyContentProviderUtils.entriesUriFromBaseUri(BASE_URI), new ContentValues());
        // The id is the last segment of the inserted entry's URI; the old app named each entry's
        // folder after it under the files folder.
        long id = Long.parseLong(entryUri.getLastPathSegment());
        ContentValues appSource = new ContentValues();
        appSource.put("name", "AppSource");
        appSource.put("value", "Whiteboard");
        // The metadata row goes through the entry's metadata sub-URI with name and value columns,
        // as an old entry would carry it.
        context.getContentResolver().insert(Uri.withAppendedPath(entryUri, "metadata"), appSource);
        // An entry whose folder isn't here.
        Uri other = context.getContentResolver().insert(LobbyContentProviderUtils.entriesUriFromBaseUri(BASE_URI), new ContentValues());
        context.getContentResolver().insert(Uri.withAppendedPath(other, "metadata"), appSource);
        File oldFolder = new File(context.getFilesDir(), Long.toString(id));
        write(new File(oldFolder, "content"), "ink");
        // A folder whose entry the store doesn't know.
        write(new File(context.getFilesDir(), "999/content"), "stray");
        // A file of the app's own that is no entry.
        write(new File(context.getFilesDir(), "notes.txt"), "own");

        WBFilesMigration.migrate(context);

        // The entry's content file leaves the old folder and is then served through the provider
        // by id.
        assertFalse(new File(oldFolder, "content").exists());
        assertEquals("ink", read(new ContentProviderLobby(context, BASE_URI).queryEntry(id).getContent()));
        // Moved folders go under a folder named like the app's files folder, each renamed to its
        // id with a leading dot. A known entry gains a dot-file named after its AppSource value,
        // whose text starts with that value and a space.
        File movedRoot = new File(LobbySQLiteStore.getSmartFilesDir(), context.getFilesDir().getName());
        assertTrue(read(new File(movedRoot, "." + id + "/.Whiteboard")).startsWith("Whiteboard "));
        // A numbered folder the store doesn't know is still moved but gets no such file, and a
        // file whose name is no number stays where it was.
        assertEquals("stray", read(new File(movedRoot, ".999/content")));
        assertFalse(new File(movedRoot, ".999/.Whiteboard").exists());
        assertEquals("own", read(new File(context.getFilesDir(), "notes.txt")));

        // Files are written again at the old paths, including for the entry whose folder was
        // absent on the first run. The second run leaves them in place, so the move happens once.
        write(new File(oldFolder, "content"), "later");
        File otherFolder = new File(context.getFilesDir(), other.getLastPathSegment());
        write(new File(otherFolder, "content"), "later");
        WBFilesMigration.migrate(context);
        assertTrue(new File(oldFolder, "content").exists());
        assertTrue(new File(otherFolder, "content").exists());
    }
}
