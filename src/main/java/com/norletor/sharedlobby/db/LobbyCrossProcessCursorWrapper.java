package com.norletor.sharedlobby.db;

import android.database.CrossProcessCursorWrapper;
import android.database.Cursor;

/**
 * The lobby's base for cursor wrappers that the content provider hands to other processes.
 */
public class LobbyCrossProcessCursorWrapper extends CrossProcessCursorWrapper {

    public LobbyCrossProcessCursorWrapper(Cursor cursor) {
        super(cursor);
    }
}
