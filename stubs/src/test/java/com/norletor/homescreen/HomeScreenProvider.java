/*
 * Marks each inserted row with the list from the URI's last path segment and narrows queries and
 * deletes on a list URI to that list: a recent query with selection "name = ?" and args [x] runs
 * "list = ? and (name = ?)" with [recent, x]. Inserts on the shortcuts URI return null, and the
 * table starts empty in each new provider.
 */
package com.norletor.homescreen;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.norletor.homescreen.clientapi.HomeScreenContract;

/**
 * Stand-in for the home-screen app's shortcut provider (HomeScreenContract). Shortcuts live in an
 * in-memory table "shortcut"; the recent and favourites URIs each see the rows of their own list,
 * the shortcuts URI sees every row. An update of the shortcuts URI names its rows by the "oldUri"
 * value when given, else by the "uri" value.
 */
public class HomeScreenProvider extends ContentProvider {
    private static final String TABLE = "shortcut";
    private static final String LIST = "list";
    private static final String OLD_URI = "oldUri";
    private static final String[] SHORTCUT_COLUMNS = {"uri", "mimeType", "name", "previewUri", "shortcutType",
            "appPackage", "dateModified", "keyUri", "previewImage"};

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE shortcut (id INTEGER PRIMARY KEY AUTOINCREMENT, list TEXT, uri TEXT, mimeType TEXT,"
                + " name TEXT, previewUri TEXT, shortcutType INTEGER, appPackage TEXT, dateModified INTEGER,"
                + " keyUri TEXT, previewImage BLOB)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        String list = listOf(uri);
        return db.query(TABLE, projection != null ? projection : SHORTCUT_COLUMNS, restrict(list, selection),
                withList(list, selectionArgs), null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String list = listOf(uri);
        if (list == null) {
            return null;
        }
        ContentValues row = new ContentValues(values);
        row.put(LIST, list);
        long id = db.insert(TABLE, null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String list = listOf(uri);
        return db.delete(TABLE, restrict(list, selection), withList(list, selectionArgs));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = new ContentValues(values);
        String key = row.getAsString(OLD_URI);
        row.remove(OLD_URI);
        if (key == null) {
            key = row.getAsString("uri");
        }
        return db.update(TABLE, row, "uri = ?", new String[]{key});
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Null for the shortcuts URI, which spans both lists.
     */
    private static String listOf(Uri uri) {
        String segment = uri.getLastPathSegment();
        return "recent".equals(segment) || "favourites".equals(segment) ? segment : null;
    }

    private static String restrict(String list, String selection) {
        if (list == null) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? "list = ?" : "list = ? and (" + selection + ")";
    }

    private static String[] withList(String list, String[] selectionArgs) {
        if (list == null) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = list;
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }
}
