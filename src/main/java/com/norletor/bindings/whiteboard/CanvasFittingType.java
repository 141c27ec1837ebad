package com.norletor.bindings.whiteboard;

/**
 * How the viewport is fitted to the canvas bounds; handed to native code as is.
 */
public enum CanvasFittingType
{
}
