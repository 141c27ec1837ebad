/*
 * Holds the row and column counts and the cell size for the table tool. Only a constructor sets
 * these values, and getters read them.
 */
package com.norletor.whiteboard.tools;

/**
 * Provides properties for the table tool.
 */
public class TableProperties implements ToolProperties {

    int _row_count;

    public int getRowCount() {
        return _row_count;
    }

    int _column_count;

    public int getColumnCount() {
        return _column_count;
    }

    float _cell_width;

    public float getCellWidth() {
        return _cell_width;
    }

    float _cell_height;

    public float getCellHeight() {
        return _cell_height;
    }

    /**
     * The defaults give a 2 by 2 table of 30 by 20 cells, which is 60 wide and 40 high in total.
     */
    public TableProperties() {
        _row_count = 2;
        _column_count = 2;
        _cell_width = 30.0f;
        _cell_height = 20.0f;
    }

    /**
     * Arguments are stored without checks, so zero or negative counts and sizes are kept as given.
     */
    public TableProperties(int row_count, int column_count, float cell_width, float cell_height) {
        _row_count = row_count;
        _column_count = column_count;
        _cell_width = cell_width;
        _cell_height = cell_height;
    }
}
