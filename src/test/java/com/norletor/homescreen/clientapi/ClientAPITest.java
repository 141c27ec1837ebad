/*
 * Runs ClientAPI against a HomeScreenProvider registered under HomeScreenContract.AUTHORITY and
 * takes one file shortcut through insert, lookup, two kinds of update and removal in the RECENT
 * and FAVOURITES lists. The shortcut is keyed by its uri string. The provider is queried directly
 * to see the stored name and appPackage.
 */
package com.norletor.homescreen.clientapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.norletor.homescreen.HomeScreenProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientAPITest {
    @Test
    public void shortcutIsInsertedFoundUpdatedAndRemoved() {
        Robolectric.setupContentProvider(HomeScreenProvider.class, HomeScreenContract.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        IHomeScreenAPI api = new ClientAPI(context);
        ShortcutEntry entry = new ShortcutEntry();
        entry.uri = "content://boards/1";
        entry.name = "Board 1";
        entry.mimeType = "application/octet-stream";
        entry.shortcutType = ShortcutEntry.ShortcutType.FILE;
        Uri key = Uri.parse(entry.uri);

        assertNotNull(api.insert(entry, Where.RECENT));
        // The same URI is only in RECENT until it is inserted into FAVOURITES as well.
        assertTrue(api.entryExists(key, Where.RECENT));
        assertFalse(api.entryExists(key, Where.FAVOURITES));

        entry.name = "Board one";
        // update(entry) finds the stored row and reports one changed row.
        assertEquals(1, api.update(entry));
        ContentValues rename = new ContentValues();
        rename.put("name", "Board uno");
        // Columns not in the values keep their stored value, the first column (uri) included.
        assertEquals(1, api.update(entry.uri, rename));
        try (Cursor cursor = context.getContentResolver().query(HomeScreenContract.CONTENT_URI_SHORTCUTS,
                null, "uri = ?", new String[]{entry.uri}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Board uno", cursor.getString(cursor.getColumnIndex("name")));
            // The row's appPackage is the calling app's package name, though the entry never set
            // it.
            assertEquals(context.getPackageName(), cursor.getString(cursor.getColumnIndex("appPackage")));
        }

        assertNotNull(api.insert(entry, Where.FAVOURITES));
        assertEquals(1, api.remove(key, Where.FAVOURITES));
        // Brought in line with the row's stored name before removing by entry; then the URI is no
        // longer found in RECENT.
        entry.name = "Board uno";
        assertEquals(1, api.remove(entry, Where.RECENT));
        assertFalse(api.entryExists(key, Where.RECENT));
    }
}
