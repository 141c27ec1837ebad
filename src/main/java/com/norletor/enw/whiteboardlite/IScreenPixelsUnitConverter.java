package com.norletor.enw.whiteboardlite;

/**
 * The two methods are inverses of each other, and both convert lengths.
 */
public interface IScreenPixelsUnitConverter
{
    /**
     * Converts a length in screen pixels to micrometers.
     */
    float   convertToMicrometers(float length_in_screen_pixels);

    /**
     * The inverse of convertToMicrometers().
     */
    float   convertMicrometersToScreenPixels(float length_in_micrometers);
}
