package com.norletor.enw.whiteboardlite.settings;

public interface IGestureSettings
{
    /**
     * Get whether double tapping the canvas is enabled
     *
     * @return true if enabled; false otherwise.
     */
    boolean getEnableDoubleTapCanvas();

    /**
     * Get the value of the double tap debounce time setting
     *
     * @return Time between double taps to treat them as separate events.
     */
    int getDoubleTapDebounceTime();

    /**
     * Get whether single tapping the canvas is enabled
     *
     * @return true if enabled; false otherwise.
     */
    boolean getEnableSingleTapCanvas();

    /**
     * Get whether single tapping the annotation is enabled.
     *
     * @return true if enabled; false otherwise.
     */
    boolean getEnableSingleTapAnnotation();

    /**
     * Get whether a single gesture detection is used.
     *
     * @return true if enabled; false otherwise.
     */
    boolean getAnnotationSingleGestureDetectionMode();
}
