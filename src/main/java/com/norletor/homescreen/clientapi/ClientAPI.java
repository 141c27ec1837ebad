/*
 * Wraps a ContentResolver to add, remove, look up and rewrite home-screen shortcut rows. Each
 * public call first checks the stored Context and, except for the update methods, maps the Where
 * argument to the RECENT or FAVOURITES URI from HomeScreenContract. It then turns a ShortcutEntry
 * into ContentValues or a selection clause and runs the resolver call inside a try that logs any
 * exception. On failure it returns a neutral value: null, 0, false or -1. Both update methods
 * always target the shortcuts URI instead.
 */
package com.norletor.homescreen.clientapi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ClientAPI implements IHomeScreenAPI {
    /**
     * When this is null, every public method returns its neutral result without touching the
     * resolver.
     */
    Context mContext = null;

    public ClientAPI(Context context) {
        mContext = context;
    }

    /**
     * Returns null for any Where other than RECENT and FAVOURITES, and every caller turns that
     * null into its neutral result.
     */
    private Uri getProviderUri(Where where) {
        Uri result = null;
        switch (where) {
            case RECENT:
                result = HomeScreenContract.CONTENT_URI_RECENT;
                break;
            case FAVOURITES:
                result = HomeScreenContract.CONTENT_URI_FAVOURITES;
                break;
        }
        return result;
    }

    /**
     * Builds the column map shared by insert and update(ShortcutEntry). appPackage falls back to
     * the calling app's own package name. previewImage is added only when a bitmap exists, stored
     * as PNG bytes; dateModified is copied but is never used for matching.
     */
    private ContentValues shortcutEntryToContentValues(ShortcutEntry entry) {
        ContentValues values = new ContentValues();
        values.put("mimeType", entry.mimeType);
        values.put("name", entry.name);
        values.put("previewUri", entry.previewUri);
        // The enum's integer value is stored here, and shortcutEntryToSelection matches on the
        // same integer.
        values.put("shortcutType", entry.shortcutType.getValue());
        values.put("uri", entry.uri);
        if (entry.appPackage != null) {
            values.put("appPackage", entry.appPackage);
        } else {
            values.put("appPackage", mContext.getPackageName());
        }
        values.put("dateModified", entry.dateModified);
        values.put("keyUri", entry.keyUri);

        if (entry.previewBitmap != null) {
            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
            entry.previewBitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
            values.put("previewImage", ostream.toByteArray());
        }

        return values;
    }

    @Override
    public Uri insert(ShortcutEntry entry, Where where) {
        if (mContext == null) return null;

        Uri uri = getProviderUri(where);
        if (uri == null) return null;

        Uri result = null;
        // Values are built outside the try, so an error while converting the entry reaches the
        // caller instead of being logged.
        ContentValues values = shortcutEntryToContentValues(entry);
        try {
            // Stays null if the resolver throws, so the caller sees null both for a failed insert
            // and for a missing context or Where.
            result = mContext.getContentResolver().insert(uri, values);
        } catch (Exception e) {
            android.util.Log.e(TAG, "exception inserting: ", e);
        }
        return result;
    }

    @Override
    public int remove(Uri key, Where where) {
        if (mContext == null) return 0;

        if (key == null) return 0;

        // Rows are matched by the key's string form against the uri column, and an empty string
        // returns 0 without any delete.
        String toBeRemovedUri = key.toString();
        if (toBeRemovedUri == null || toBeRemovedUri.length() == 0) {
            return 0;
        }

        Uri uri = getProviderUri(where);
        if (uri == null) return 0;

        int count = 0;

        try {
            String whereSelection = "uri = ?";
            String[] whereSelectionArgs = {toBeRemovedUri};
            // The count is the number of rows the provider reports as deleted, so 0 can mean no
            // match as well as a logged exception.
            count = mContext.getContentResolver().delete(uri, whereSelection, whereSelectionArgs);
        } catch (Exception e) {
            android.util.Log.e(TAG, "exception removing uri: ", e);
        }

        return count;
    }

    @Override
    public int update(ShortcutEntry entry) {
        if (mContext == null) return 0;

        int count = 0;
        try {
            Uri path = HomeScreenContract.CONTENT_URI_SHORTCUTS;
            ContentValues values = shortcutEntryToContentValues(entry);
            String selection = null;
            String[] selectionArgs = null;
            // No selection is passed, so which rows change is left to the shortcuts provider; its
            // reported count is returned, or 0 on an exception.
            count = mContext.getContentResolver().update(path, values, selection, selectionArgs);
        } catch (Exception e) {
            android.util.Log.e(TAG, "exception updating shortcut: ", e);
        }
        return count;
    }

    @Override
    public int update(String oldUri, ContentValues values) {
        if (mContext == null) return 0;
        try {
            Uri path = HomeScreenContract.CONTENT_URI_SHORTCUTS;
            String selection = "uri = ?";
            String[] whereSelectionArgs = {oldUri};
            Cursor cursor = mContext.getContentResolver().query(path, null, selection, whereSelectionArgs, null);
            if (cursor == null) return 0;
            try {
                ContentValues nullifiedColumns = new ContentValues();
                // If no row matches, the cursor has no current row, so reading a stored column
                // throws; the outer catch then logs it and returns 0.
                cursor.moveToFirst();
                // Only these columns are carried over; previewImage is not among them, so this
                // update sends no image bytes.
                String[] columns = new String[]{"uri", "mimeType", "name", "previewUri", "shortcutType", "appPackage", "dateModified", "keyUri" };
                for (String column :
                        columns) {
                    int columnIndex = cursor.getColumnIndex(column);
                    // dateModified and shortcutType are read with their numeric types; a column
                    // missing from the cursor (index -1) puts an explicit null for that key.
                    if (column.equals("dateModified")) {
                        Long paramValue = values.getAsLong(column);
                        if (paramValue != null) {
                            nullifiedColumns.put(column, paramValue);
                        } else {
                            Long value = null;
                            if (columnIndex >= 0) {
                                value = cursor.getLong(columnIndex);
                            }
                            nullifiedColumns.put(column, value);
                        }
                    } else if (column.equals("shortcutType")) {
                        Integer paramValue = values.getAsInteger(column);
                        if (paramValue != null) {
                            nullifiedColumns.put(column, paramValue);
                        } else {
                            Integer value = null;
                            if (columnIndex >= 0) {
                                value = cursor.getInt(columnIndex);
                            }
                            nullifiedColumns.put(column, value);
                        }
                    } else {
                        // A non-String value under one of these keys fails this cast, and the
                        // outer handler catches it.
                        String paramValue = (String) values.get(column);
                        if (paramValue != null) {
                            nullifiedColumns.put(column, paramValue);
                        } else {
                            String value = null;
                            if (columnIndex >= 0) {
                                value = cursor.getString(columnIndex);
                            }
                            nullifiedColumns.put(column, value);
                        }
                    }
                }
                // The previous uri travels alongside the new column values, so the provider
                // receives both the old key and the possibly changed uri column.
                nullifiedColumns.put(OLDURI_KEY, oldUri);
                return mContext.getContentResolver().update(path, nullifiedColumns, null, null);
            } finally {
                // Closed in finally, so the cursor is released both on the return and when an
                // exception propagates.
                cursor.close();
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "exception updating uri: ", e);
        }
        return 0;
    }

    @Override
    public boolean entryExists(Uri key, Where where) {
        if (mContext == null) return false;

        Uri uri = getProviderUri(where);
        if (uri == null) return false;

        if (key == null) return false;

        String toBeSearchedUri = key.toString();
        if (toBeSearchedUri == null || toBeSearchedUri.length() == 0) {
            return false;
        }

        boolean result = false;
        // Only the id column is projected, because only the row count is used.
        String[] projection = {"shortcut.id"};
        String whereSelection = "uri = ?";
        String[] whereSelectionArgs = {toBeSearchedUri};
        try {
            Cursor cursor = mContext.getContentResolver().query(uri, projection, whereSelection, whereSelectionArgs, null);
            try {
                if (cursor != null) {
                    result = (cursor.getCount() > 0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "exception calling entryExists: ", e);
        }

        return result;
    }

    @Override
    public int remove(ShortcutEntry entry, Where where) {
        if (mContext == null) return -1;

        Uri uri = getProviderUri(where);
        if (uri == null) return -1;

        int count = -1;

        try {
            StringBuilder builder = new StringBuilder();
            // Fills builder with the clause and returns the argument array in the same order as
            // its placeholders.
            String[] whereSelectionArgs = shortcutEntryToSelection(entry, builder);
            String whereSelection = builder.toString();
            count = mContext.getContentResolver().delete(uri, whereSelection, whereSelectionArgs);
        } catch (Exception e) {
            android.util.Log.e(TAG, "exception remove shortcut: ", e);
        }

        return count;
    }

    /**
     * Skips a null value entirely, so a null field widens the match instead of requiring NULL, and
     * joins the terms that are added with "and". For example, type 2 and name "a" give
     * "shortcutType=? and name=?" with arguments ["2","a"].
     */
    private static void appendSelection(StringBuilder builder, List<String> selectionArgs,
                                        String column, String value) {
        if (value != null) {
            if (builder.length() > 0) {
                builder.append(" and ");
            }
            builder.append(column);
            builder.append("=?");
            selectionArgs.add(value);
        }
    }

    private String[] shortcutEntryToSelection(ShortcutEntry entry, StringBuilder builder) {
        List<String> selectionArgs = new ArrayList<String>();

        // shortcutType is always added first, so the clause is never empty and every delete is
        // restricted by type at least.
        appendSelection(builder, selectionArgs, "shortcutType",
                String.valueOf(entry.shortcutType.getValue()));
        appendSelection(builder, selectionArgs, "mimeType", entry.mimeType);
        appendSelection(builder, selectionArgs, "name", entry.name);
        appendSelection(builder, selectionArgs, "previewUri", entry.previewUri);
        appendSelection(builder, selectionArgs, "uri", entry.uri);
        appendSelection(builder, selectionArgs, "appPackage", entry.appPackage);
        appendSelection(builder, selectionArgs, "keyUri", entry.keyUri);

        String[] result = selectionArgs.toArray(new String[selectionArgs.size()]);
        return result;
    }

    static final String TAG = "ClientAPI";
    /**
     * Key under which update(String, ContentValues) passes the previous uri to the provider.
     */
    static final String OLDURI_KEY = "oldUri";
}
