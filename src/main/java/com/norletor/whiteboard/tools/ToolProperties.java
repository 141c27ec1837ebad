package com.norletor.whiteboard.tools;

/**
 * Provides a base type for storing tool properties.  These store the currently adjustable
 * properties for tools such as pen size, eraser size, etc...  Some tools such as the pan/zoom
 * tool do not have any properties.  See derived classes for more information on specific tool
 * properties.
 */
public interface ToolProperties {
}
