/*
 * Collects seven getters for grouped settings into one object. It offers read-side groups such as
 * IPanZoomSettings alongside IApplySettings, and an IApplySettings implementation is the argument
 * the settings configurators take in configure.
 */
package com.norletor.bindings.whiteboard.settings;

import com.norletor.enw.whiteboardlite.settings.IDisplaySettings;
import com.norletor.enw.whiteboardlite.settings.IGestureSettings;
import com.norletor.enw.whiteboardlite.settings.IHitTestToleranceSettings;
import com.norletor.enw.whiteboardlite.settings.IImageResourceLimitSettings;

public interface ISettings
{
    public IPanZoomSettings getPanZoomSettings();
    public IGestureSettings getGestureSettings();
    public IHitTestToleranceSettings getHitTestToleranceSettings();
    public IImageResourceLimitSettings getImageResourceLimitSettings();
    public IAutoGroupSettings getAutoGroupSettings();
    public IDisplaySettings getDisplaySettings();
    public IApplySettings getApplySettings();
}
