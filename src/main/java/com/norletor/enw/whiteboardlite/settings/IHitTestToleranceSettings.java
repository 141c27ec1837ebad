package com.norletor.enw.whiteboardlite.settings;

public interface IHitTestToleranceSettings
{
    /**
     * Returns the hit test tolerance.
     *
     * @return The hit test tolerance.
     */
    float getTolerance();
}
