package com.norletor.sharedlobby.db;

import android.content.Context;
import android.database.Cursor;

/**
 * A SQLiteBackedLobby whose entries are grouped by how recently they were modified (today,
 * yesterday, this week and so on).
 */
public class DateGroupedSQLiteBackedLobby extends SQLiteBackedLobby {

    public DateGroupedSQLiteBackedLobby(Context context, Delegate delegate) {
        super(context, delegate);
    }

    @Override
    protected GroupingCursorWrapper createGroupingCursorWrapper(Context context, Cursor cursor) {
        return new DateBasedGroupingCursorWrapper(context, cursor);
    }
}
