/*
 * Holds the starting width and height for the text tool, 100 by 50 by default.
 */
package com.norletor.whiteboard.tools;

/**
 * Provides properties for the text tool.
 */
public class TextProperties implements ToolProperties {
    float _initialWidth;
    float _initialHeight;

    @SuppressWarnings("WeakerAccess")
    public TextProperties() {
        this._initialWidth = 100;
        this._initialHeight = 50;
    }

    public TextProperties(float initialWidth, float initialHeight) {
        this._initialWidth = initialWidth;
        this._initialHeight = initialHeight;
    }

    /**
     * These getters are package-private, so only classes in this package can read the sizes.
     */
    float getInitialWidth() {
        return this._initialWidth;
    }

    float getInitialHeight() {
        return this._initialHeight;
    }
}
