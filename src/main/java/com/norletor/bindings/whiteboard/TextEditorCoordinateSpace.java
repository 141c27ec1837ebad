package com.norletor.bindings.whiteboard;

/**
 * Space of a caret position given to the text editor; crosses to native code as its ordinal.
 */
public enum TextEditorCoordinateSpace
{
    SCREEN,
    CANVAS
}
