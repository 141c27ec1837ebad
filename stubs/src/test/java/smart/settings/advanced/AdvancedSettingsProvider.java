package smart.settings.advanced;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the board's advanced settings provider (another app). Each setting is read at
 * content://smart.settings.advanced.AdvancedSettingsProvider/{key} as a "name"/"value" row, and
 * written by an update of the base URI whose ContentValues keys are the setting names. Values are
 * kept in memory as text.
 */
public class AdvancedSettingsProvider extends ContentProvider {
    public static final String AUTHORITY = "smart.settings.advanced.AdvancedSettingsProvider";

    private final Map<String, String> values = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"name", "value"});
        String key = uri.getLastPathSegment();
        if (key != null && values.containsKey(key)) {
            cursor.addRow(new Object[]{key, values.get(key)});
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        for (String key : contentValues.keySet()) {
            Object value = contentValues.get(key);
            values.put(key, value == null ? null : String.valueOf(value));
            getContext().getContentResolver().notifyChange(Uri.withAppendedPath(uri, key), null);
        }
        return contentValues.size();
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
