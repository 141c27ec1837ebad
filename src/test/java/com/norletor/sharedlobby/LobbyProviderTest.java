/*
 * Covers the lobby end to end through three views of one store. The first is raw ContentResolver
 * calls on an entry's content, files and metadata sub-URIs. The second is ContentProviderLobby and
 * ContentProviderLobbySource over the same base URI. The third is the app's
 * DateGroupedSQLiteBackedLobby. Before each test the leftover entry folders are removed and a new
 * app lobby is built, so each test starts empty. The tests cover writing and reading entry data,
 * the autosave life cycle, deletion, retention by age, date grouping, change notification for a
 * batch, and refusals for unknown ids and unnamed metadata.
 */
package com.norletor.sharedlobby;

import static com.norletor.sharedlobby.LobbyTestFiles.BASE_URI;
import static com.norletor.sharedlobby.LobbyTestFiles.read;
import static com.norletor.sharedlobby.LobbyTestFiles.stream;
import static com.norletor.sharedlobby.LobbyTestFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.norletor.sharedlobby.cpi.ContentProviderCursorLobbyEntry;
import com.norletor.sharedlobby.cpi.ContentProviderLobby;
import com.norletor.sharedlobby.cpi.ContentProviderLobbySource;
import com.norletor.sharedlobby.cpi.LobbyContentProviderUtils;
import com.norletor.sharedlobby.db.CachedEntryDirs;
import com.norletor.sharedlobby.db.DateGroupedSQLiteBackedLobby;
import com.norletor.sharedlobby.db.SQLiteBackedLobby;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The lobby as the app and the board's other apps use it: the provider declared in the manifest,
 * ContentProviderLobby over it, and the app's own SQLite-backed lobby on the same store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LobbyProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * The provider-side lobby and the app lobby address the same rows, so an entry made through
     * one is found by id through the other.
     */
    private final ContentProviderLobby lobby = new ContentProviderLobby(context, BASE_URI);
    private SQLiteBackedLobby appLobby;

    @Before
    public void setUp() {
        LobbyTestFiles.deleteEntryFolders();
        appLobby = new DateGroupedSQLiteBackedLobby(context, null);
    }

    @Test
    public void entryDataReadsBackThroughProviderAndBothLobbies() throws Exception {
        LobbyEntry created = lobby.createEntry("Board one");
        long id = created.getID();
        assertTrue(created.writeContent(stream("ink")));
        assertTrue(created.writeThumbnail(Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888)));
        created.writeMetadata("AppSource", "Whiteboard");
        assertTrue(created.writeStreamToFile(stream("bg"), "background"));
        assertTrue(created.writeStreamToFile(stream("pic"), "my picture"));

        // An entry's URI has sub-paths: content for the main stream, files/ plus a name for extra
        // files, and metadata for name-value rows. A metadata query selected by name returns the
        // value in column zero.
        Uri entryUri = LobbyContentProviderUtils.entryUriFromBaseUri(BASE_URI, id);
        assertEquals("ink", read(resolver.openInputStream(Uri.withAppendedPath(entryUri, "content"))));
        assertEquals("bg", read(resolver.openInputStream(Uri.withAppendedPath(entryUri, "files/background"))));
        try (Cursor c = resolver.query(Uri.withAppendedPath(entryUri, "metadata"), null, "name=?",
                new String[]{"AppSource"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Whiteboard", c.getString(0));
        }

        LobbyEntry shared = lobby.queryEntry(id);
        assertEquals("Board one", shared.getDescription());
        assertEquals("ink", read(shared.getContent()));
        assertEquals("Whiteboard", shared.readMetadata("AppSource"));
        assertEquals(1, lobby.queryEntryCount());

        // The source's item is cast to the cursor-backed entry to reach its thumbnail URI and
        // thumbnail timestamp.
        ContentProviderCursorLobbyEntry listed =
                (ContentProviderCursorLobbyEntry) new ContentProviderLobbySource(context, BASE_URI).queryItem(id);
        assertTrue(read(resolver.openInputStream(listed.getThumbnailURI())).length() > 0);
        assertTrue(listed.getThumbnailTimestamp() > 0);

        // The app's lobby finds the extra file where the provider wrote it, under files/.
        LobbyEntry own = appLobby.queryEntry(id);
        assertEquals("bg", read(own.getFileStream("background")));
        // A file name containing a space reads back under the same name.
        assertEquals("pic", read(own.getFileStream("my picture")));
        assertEquals("ink", read(own.getContent()));
        assertNotNull(own.getThumbnail(32, 18));
    }

    @Test
    public void autosaveBeginsCommitsAndReverts() throws Exception {
        LobbyEntry entry = appLobby.createEntry();
        long id = entry.getID();
        assertTrue(entry.writeContent(stream("v1")));

        // After beginAutosave, a fresh query by id reports the entry as an autosave. The stream
        // from continueContent(false) then replaces what getContent returns.
        assertTrue(entry.beginAutosave());
        assertTrue(appLobby.queryEntry(id).isAutosave());
        write(entry.continueContent(false), "v2");
        assertEquals("v2", read(entry.getContent()));
        // Reverting clears the flag and brings back v1, the content saved before the autosave
        // began.
        entry.revertAutosave();
        assertFalse(appLobby.queryEntry(id).isAutosave());
        assertEquals("v1", read(entry.getContent()));

        // Another app autosaves through the provider.
        LobbyEntry shared = lobby.queryEntry(id);
        assertTrue(shared.beginAutosave());
        write(shared.continueContent(false), "v3");
        // While another app's autosave is open, the content file in the entry's folder still holds
        // v1. Only the commit makes v3 the content, which the app's own entry object then reads.
        assertEquals("v1", read(new File(CachedEntryDirs.getInstance().findDirForEntry(id), "content")));
        shared.commitAutosave();
        assertFalse(appLobby.queryEntry(id).isAutosave());
        assertEquals("v3", read(entry.getContent()));

        // An entry that never had saved content goes away when its autosave is reverted.
        LobbyEntry unsaved = appLobby.createEntry();
        unsaved.beginAutosave();
        unsaved.revertAutosave();
        // With no saved content before the autosave, revert removes the entry, so a query by id
        // returns null.
        assertNull(appLobby.queryEntry(unsaved.getID()));
    }

    @Test
    public void deletesOneEntryWithItsFolderThenAll() throws Exception {
        LobbyEntry first = appLobby.createEntry();
        LobbyEntry second = appLobby.createEntry();
        // The app sets the folder of a new entry right after creating it (the cache is static and
        // may hold this id from an earlier test).
        CachedEntryDirs.getInstance().deleteEntryFromCache(second.getID());
        CachedEntryDirs.getInstance().setNewEntryWorkingDir("", second.getID());
        LobbyEntry third = appLobby.createEntry();
        assertTrue(third.writeContent(stream("z")));
        assertTrue(first.writeContent(stream("x")));
        File folder = CachedEntryDirs.getInstance().findDirForEntry(first.getID());
        assertTrue(folder.exists());

        // Deleting through the provider source removes both the row and the entry's folder. The
        // other two entries stay, the second still deletes through its own object, and the third
        // keeps its content.
        new ContentProviderLobbySource(context, BASE_URI).deleteEntry(first.getID());
        assertNull(appLobby.queryEntry(first.getID()));
        assertFalse(folder.exists());
        assertEquals(2, appLobby.queryEntryCount());
        assertTrue(second.delete());
        assertEquals("z", read(third.getContent()));

        // Clearing on the app side empties the store as the provider counts it.
        appLobby.deleteAllEntries();
        assertEquals(0, lobby.queryEntryCount());
    }

    @Test
    public void retentionPolicyDeletesOlderEntries() {
        long now = System.currentTimeMillis();
        // The second argument is the entry's time in milliseconds; the old entry is set ten days
        // back.
        LobbyEntry old = lobby.createEntry("old", now - TimeUnit.DAYS.toMillis(10));
        LobbyEntry recent = lobby.createEntry("recent", now);
        // Reading an entry by id leaves the provider's settings usable.
        assertNotNull(lobby.queryEntry(old.getID()));

        // With a 7-day limit the 10-day-old entry stops being found while today's remains. The
        // setting is shared, so the app lobby reads 7 as well.
        lobby.setRetentionPolicyDays(7);
        assertEquals(7, lobby.getRetentionPolicyDays());
        assertNull(lobby.queryEntry(old.getID()));
        assertNotNull(lobby.queryEntry(recent.getID()));

        assertEquals(7, appLobby.getRetentionPolicyDays());
        // The value -1 is stored and read back unchanged. The count stays at one because the old
        // entry is already gone.
        appLobby.setRetentionPolicyDays(-1);
        assertEquals(-1, lobby.getRetentionPolicyDays());
        assertEquals(1, lobby.queryEntryCount());
    }

    @Test
    public void entriesAreGroupedByDate() {
        long now = System.currentTimeMillis();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // Three entries are dated 100 days back, one calendar day back and now, and they are
        // expected in the groups Older, Yesterday and Today.
        lobby.createEntry("older", now - TimeUnit.DAYS.toMillis(100));
        lobby.createEntry("yesterday", yesterday.getTimeInMillis());
        lobby.createEntry("today", now);

        Map<String, String> groups = new HashMap<>();
        // The entries URI yields one row per entry with ShortDesc and GroupName columns, and the
        // map keys each group by its description.
        try (Cursor c = resolver.query(LobbyContentProviderUtils.entriesUriFromBaseUri(BASE_URI), null, null, null, null)) {
            while (c.moveToNext()) {
                groups.put(c.getString(c.getColumnIndex("ShortDesc")), c.getString(c.getColumnIndex("GroupName")));
            }
        }
        assertEquals("Today", groups.get("today"));
        assertEquals("Yesterday", groups.get("yesterday"));
        assertEquals("Older", groups.get("older"));

        List<String> listed = new ArrayList<>();
        for (Iterator<LobbyEntry> it = appLobby.queryItemList(null); it.hasNext(); ) {
            LobbyEntry entry = it.next();
            listed.add(entry.getDescription() + ":" + entry.getGroupName());
        }
        // The app lobby's iterator, given null, lists the newest entry first, with the same group
        // names the provider reports.
        assertEquals(Arrays.asList("today:Today", "yesterday:Yesterday", "older:Older"), listed);
    }

    @Test
    public void batchUpdateSendsOneChangeForTheLobby() throws Exception {
        CountDownLatch notified = new CountDownLatch(1);
        // With notifyForDescendants false, only a change sent for BASE_URI itself counts, so the
        // batch has to notify the lobby as a whole within five seconds.
        resolver.registerContentObserver(BASE_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                notified.countDown();
            }
        });
        lobby.batchUpdate(() -> lobby.createEntry("batched"));
        assertTrue(notified.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void missingEntriesAndUnnamedValuesAreRefused() {
        assertNull(lobby.queryEntry(12345));
        assertNull(new ContentProviderLobbySource(context, BASE_URI).queryItem(12345));
        assertNull(appLobby.queryEntry(12345));

        LobbyEntry entry = lobby.createEntry();
        ContentValues unnamed = new ContentValues();
        unnamed.put("value", "x");
        Uri entryUri = LobbyContentProviderUtils.entryUriFromBaseUri(BASE_URI, entry.getID());
        // A metadata insert without a name column is refused with a null URI.
        assertNull(resolver.insert(Uri.withAppendedPath(entryUri, "metadata"), unnamed));

        // Without a description the text comes from the modification time; the prefix marks
        // screenshots.
        LobbyEntry own = appLobby.queryEntry(entry.getID());
        String generated = own.getDescription();
        assertFalse(generated.isEmpty());
        assertEquals(generated, own.getDescriptionWithPrefix(false));
        // For example, a generated text T becomes "Screenshot T" with the flag set and stays T
        // without it.
        assertEquals("Screenshot " + generated, own.getDescriptionWithPrefix(true));
    }
}
