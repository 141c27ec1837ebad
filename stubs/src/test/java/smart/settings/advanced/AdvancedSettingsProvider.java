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
 * content://smart.settings.advanced.AdvancedSettingsProvider/{key} as a "key"/"value" row (the base
 * URI answers every setting), and written by an update of the base URI whose ContentValues keys
 * are the setting names. Values are kept in memory as text.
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
        MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
        String key = uri.getLastPathSegment();
        for (Map.Entry<String, String> setting : values.entrySet()) {
            if (key == null || key.equals(setting.getKey())) {
                cursor.addRow(new Object[]{setting.getKey(), setting.getValue()});
            }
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
