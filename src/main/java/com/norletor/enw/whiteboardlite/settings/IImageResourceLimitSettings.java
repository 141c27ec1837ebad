package com.norletor.enw.whiteboardlite.settings;

public interface IImageResourceLimitSettings
{
    /**
     * Get the value of the maximum memory usage of images on the whiteboard
     *
     * @return Maximum memory usage of image in Bytes
     */
    int getMaximumMemoryUsage();

    /**
     * Get the value of the maximum of edge size of image texture on the whiteboard
     *
     * @return Maximum edge size of image texture in pixels
     */
    int getMaximumTextureSize();

    /**
     * Get the value of the minimum of edge size of image texture on the whiteboard
     *
     * @return Minimum edge size of image texture in pixels
     */
    int getMinimumTextureSize();

    /**
     * Get whether the maximum texture size should be limited by the system's maximum texture size on the whiteboard
     *
     * @return true if limited by the system's maximum texture size; false otherwise.
     */
    boolean getUseSystemMaximumTextureSize();
}
