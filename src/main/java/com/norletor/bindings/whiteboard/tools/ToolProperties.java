package com.norletor.bindings.whiteboard.tools;

/**
 * Base type of the tool settings handed to the tool changer (pen, eraser, selection, shape...).
 */
public interface ToolProperties {
}
