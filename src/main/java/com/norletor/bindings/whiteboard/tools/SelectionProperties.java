/*
 * Carries the selection mode and two grouping flags; the setters return this so calls can be
 * chained.
 */
package com.norletor.bindings.whiteboard.tools;

import com.norletor.whiteboard.tools.ToolProperties;

public class SelectionProperties implements ToolProperties {
    /**
     * Single-bit values; the constructor stores any int it is given without checking it against
     * these.
     */
    public static final int MARQUEE_SELECTION = 0x1;
    public static final int LASSO_SELECTION = 0x2;

    /**
     * One shared instance; the chained setters change the object they are called on, so calling
     * them on DEFAULT changes it for every user.
     */
    public static final SelectionProperties DEFAULT = new SelectionProperties();

    private int _selectionType = MARQUEE_SELECTION;
    private boolean _groupAnnotationsAfterSelect = false;
    private boolean _ungroupAnnotationsAfterUnselect = false;

    public SelectionProperties() {}

    public SelectionProperties(int selectionType)
    {
      _selectionType = selectionType;
    }

    public int getSelectionType(){
      return _selectionType;
    }

    public boolean getGroupAnnotationsAfterSelect() { return _groupAnnotationsAfterSelect; }

    public boolean getUngroupAnnotationsAfterUnselect() { return _ungroupAnnotationsAfterUnselect; }

    public SelectionProperties setGroupAnnotationsAfterSelect(boolean groupAnnotationsAfterSelect) {
        _groupAnnotationsAfterSelect = groupAnnotationsAfterSelect;
        return this;
    }

    public SelectionProperties setUngroupAnnotationsAfterUnselect(boolean ungroupAnnotationsAfterUnselect) {
        _ungroupAnnotationsAfterUnselect = ungroupAnnotationsAfterUnselect;
        return this;
    }
}
