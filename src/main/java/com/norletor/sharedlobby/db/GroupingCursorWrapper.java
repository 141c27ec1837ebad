package com.norletor.sharedlobby.db;

import android.content.Context;
import android.database.CrossProcessCursor;
import android.database.Cursor;

/**
 * {@link CursorWrapper} that exposes a group name column, adding it when the wrapped cursor lacks one.
 */
public class GroupingCursorWrapper extends LobbyCrossProcessCursorWrapper  implements CrossProcessCursor {

    /**
     * The name that getColumnIndex and getColumnIndexOrThrow resolve to groupColumnIndex, whether
     * that column is real or appended.
     */
    protected String groupColumnName = "GroupName";
    
    // Logging utilities
    private static final String TAG = GroupingCursorWrapper.class.getSimpleName();
    protected int groupColumnIndex;
    protected String[] columnNames;
    protected Context context;
    
    public GroupingCursorWrapper(Context context, Cursor cursor) {
        super(cursor);
        
        this.context = context;
        
        columnNames = super.getColumnNames();
        groupColumnIndex = super.getColumnIndex(groupColumnName);
        
        // If there is no existing group name column, lets go ahead and create one
        if(groupColumnIndex < 0) {
            //Increment the position, because this column hasn't been created yet
            groupColumnIndex = super.getColumnCount();
    
            String[] columnsPlusOne = new String[columnNames.length+1];
            
            System.arraycopy(columnNames, 0, columnsPlusOne, 0, columnNames.length);
            
            // Set the plus one to the group name
            columnsPlusOne[columnsPlusOne.length-1] = groupColumnName;
            
            // Update the columnsNames field locally
            columnNames = columnsPlusOne;
        }
        
    }
    
    @Override
    public int getColumnIndex(String columnName) {
        int ret;
        // The match is case-sensitive. Any other name goes to the wrapped cursor.
        if (groupColumnName.equals(columnName)) {
            ret = this.groupColumnIndex;
        } else {
            ret = super.getColumnIndex(columnName);
        }
        return ret;
    }

    @Override
    public int getColumnIndexOrThrow(String columnName)
            throws IllegalArgumentException {
        int ret;
        if (groupColumnName.equals(columnName)) {
            ret = this.groupColumnIndex;
        } else {
            ret = super.getColumnIndexOrThrow(columnName);
        }
        return ret;
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public int getColumnCount() {
        // The count comes from columnNames, so it includes any appended group column.
        super.getColumnCount();
        return columnNames.length;
    }
    
    
}
