package com.norletor.bindings.whiteboard.document;

/**
 * How content is fitted into new bounds; crosses to native code as its ordinal.
 */
public enum ScaleMode {
}
