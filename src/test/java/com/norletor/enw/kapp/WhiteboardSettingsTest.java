/*
 * Checks the content provider behind the app's Whiteboard settings section, as the board's
 * settings app uses it. It checks the provider info, the ordered field IDs, the default of the
 * saving field and writes to two fields. AdvancedSettingsProvider must be registered first,
 * because each write is checked both at the field URI and under its advanced-settings key. This
 * shows how field IDs map to stored keys, including one write that also stores a second key.
 */
package com.norletor.enw.kapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.norletor.settingsprovider.SettingsProviderContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import smart.settings.advanced.AdvancedSettingsProvider;

/** The app's "Whiteboard" section as the board's settings app reads and writes it. */
@RunWith(RobolectricTestRunner.class)
public class WhiteboardSettingsTest {
    private static final Uri BASE = Uri.parse("content://com.norletor.enw.kapp.settings");
    /**
     * The application's resolver, used for every query and update; providers are found by
     * authority.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void publishesSectionAndWritesFieldsToAdvancedSettings() {
        // Registers the advanced settings provider and drains the main looper before any query
        // reaches the section.
        Robolectric.setupContentProvider(AdvancedSettingsProvider.class, AdvancedSettingsProvider.AUTHORITY);
        shadowOf(Looper.getMainLooper()).idle();

        try (Cursor info = resolver.query(SettingsProviderContract.providerInfoEndpoint(BASE), null, null, null, null)) {
            assertTrue(info.moveToFirst());
            assertEquals("Whiteboard", info.getString(info.getColumnIndex("ProviderDescription")));
        }
        List<String> ids = new ArrayList<>();
        try (Cursor list = resolver.query(SettingsProviderContract.settingListUri(BASE), null, null, null, null)) {
            while (list.moveToNext()) {
                ids.add(list.getString(list.getColumnIndex("id")));
            }
        }
        // List equality checks order too, so fields returned in another order fail.
        assertEquals(List.of("enableLibrary", "libraryEntryLifetime", "saveWhiteboard", "shareWhiteboard",
                "enableAnnotations", "fingerInking", "enableSharedWhiteboard"), ids);

        // A fresh board, with nothing stored yet, reads saving as on.
        assertEquals("true", field("saveWhiteboard"));

        // Turning saving off also stores sharing as disabled; the section then reads sharing as off.
        ContentValues off = new ContentValues();
        off.put("value", false);
        // update returns the number of fields written, here one.
        assertEquals(1, resolver.update(SettingsProviderContract.fieldUri(BASE, null, "saveWhiteboard"), off, null, null));
        assertEquals("false", advanced("Saving whiteboards"));
        // Sharing is stored inverted: Disable Remote Sharing true reads back as shareWhiteboard
        // false.
        assertEquals("true", advanced("Disable Remote Sharing"));
        assertEquals("false", field("shareWhiteboard"));

        ContentValues week = new ContentValues();
        week.put("value", "For 1 week");
        assertEquals(1, resolver.update(SettingsProviderContract.fieldUri(BASE, null, "libraryEntryLifetime"), week, null, null));
        // The lifetime text is stored unchanged under the Retention policy key and reads back the
        // same through the field.
        assertEquals("For 1 week", advanced("Retention policy"));
        assertEquals("For 1 week", field("libraryEntryLifetime"));
    }

    private String advanced(String key) {
        return read(Uri.parse("content://" + AdvancedSettingsProvider.AUTHORITY).buildUpon().appendPath(key).build());
    }

    private String field(String id) {
        return read(SettingsProviderContract.fieldUri(BASE, null, id));
    }

    /**
     * Reads the value column of the first row; both field and advanced-setting URIs return it.
     */
    private String read(Uri uri) {
        try (Cursor c = resolver.query(uri, new String[]{"value"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(c.getColumnIndex("value"));
        }
    }
}
