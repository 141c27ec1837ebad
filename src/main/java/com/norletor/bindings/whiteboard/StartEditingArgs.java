package com.norletor.bindings.whiteboard;

import android.graphics.PointF;

/**
 * Start of a text editing session: whether the user edits interactively, and where the caret is.
 */
public class StartEditingArgs
{
    private final boolean _isInteractive;
    private final PointF _caretPositionInScreenCoordinate;

    public StartEditingArgs(boolean isInteractive, PointF caretPositionInScreenCoordinate)
    {
        _isInteractive = isInteractive;
        _caretPositionInScreenCoordinate = caretPositionInScreenCoordinate;
    }

    public boolean isInteractive()
    {
        return _isInteractive;
    }

    public PointF getCaretPositionInScreenCoordinate()
    {
        return _caretPositionInScreenCoordinate;
    }
}
