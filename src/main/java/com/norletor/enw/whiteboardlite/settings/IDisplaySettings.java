package com.norletor.enw.whiteboardlite.settings;

import android.util.Pair;

// Interface that has all the getter methods about the Display of the device.
public interface IDisplaySettings
{
    /**
     * Get the horizontal and vertical pixel resolution of the screen
     *
     * @return absolute horizontal pixel resolution and absolute vertical pixel resolution
     */
    Pair<Integer, Integer> getDisplayResolutionInPixel();

    /**
     * Get the horizontal and vertical physical size of the screen in millimeter
     *
     * @return width and height in millimeter
     */
    Pair<Float, Float> getDisplayPhysicalSizeInMillimeter();


}
