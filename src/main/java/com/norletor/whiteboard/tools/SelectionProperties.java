package com.norletor.whiteboard.tools;

/**
 * Provides properties for the selection tool.
 */
public class SelectionProperties implements ToolProperties {
    /**
     * Default selection tool.
     */
    public static final SelectionProperties DEFAULT = new SelectionProperties();

    /**
     * Marquee selection type, the default.
     */
    public static final int MARQUEE_SELECTION = 1;

    /**
     * Lasso selection type.
     */
    public static final int LASSO_SELECTION = 2;

    /**
     * Starts as marquee selection with both grouping flags off.
     */
    private int _selectionType = MARQUEE_SELECTION;
    private boolean _groupAnnotationsAfterSelect = false;
    private boolean _ungroupAnnotationsAfterUnselect = false;

    /**
     * Creates a new SelectionProperties class with the default selection type.
     */
    public SelectionProperties() {
    }

    /**
     * Creates a new SelectionProperties instance with user selected properties.
     *
     * @param selectionType One of {@link #LASSO_SELECTION} or {@link #MARQUEE_SELECTION}
     */
    public SelectionProperties(int selectionType) {
        // Stored without a range check, so any int passed here comes back from getSelectionType.
        this._selectionType = selectionType;
    }

    /**
     * Gets the type of selection marquee to use.
     *
     * @return One of {@link #LASSO_SELECTION} or {@link #MARQUEE_SELECTION}
     */
    public int getSelectionType() {
        return _selectionType;
    }

    /**
     * Gets a value indicating whether or not to automatically group annotations upon
     * completion of the selection operation.
     *
     * @return boolean
     */
    public boolean getGroupAnnotationsAfterSelect() {
        return _groupAnnotationsAfterSelect;
    }

    /**
     * Gets a value indicating whether or not to attempt to ungroup any selected group annotations
     * after unselecting.
     *
     * @return boolean
     */

    public boolean getUngroupAnnotationsAfterUnselect() {
        return _ungroupAnnotationsAfterUnselect;
    }

    /**
     * Set a value indicating whether or not to automatically group annotations upon
     * completion of the selection operation.
     *
     * @param groupAnnotationsAfterSelect boolean value
     * @return SelectionProperties
     */
    public SelectionProperties setGroupAnnotationsAfterSelect(boolean groupAnnotationsAfterSelect) {
        // Changes this instance, including the shared DEFAULT if called on it. Returns this for
        // chaining, as in new
        // SelectionProperties(LASSO_SELECTION).setGroupAnnotationsAfterSelect(true).
        _groupAnnotationsAfterSelect = groupAnnotationsAfterSelect;
        return this;
    }

    /**
     * Set a value indicating whether or not to attempt to ungroup any selected group annotations
     * after unselecting.
     *
     * @param ungroupAnnotationsAfterUnselect boolean value
     * @return SelectionProperties
     */
    public SelectionProperties setUngroupAnnotationsAfterUnselect(boolean ungroupAnnotationsAfterUnselect) {
        // Returns this so it can be chained with the other setter. It also changes DEFAULT if
        // called on it.
        _ungroupAnnotationsAfterUnselect = ungroupAnnotationsAfterUnselect;
        return this;
    }

}
