package com.norletor.enw.whiteboardlite.settings;

// Interface Setting that has all getter functions required for a whiteboard
public interface ISettings
{
    IApplySettings getApplySettings();

    IDisplaySettings getDisplaySettings();

    IPanZoomSettings getPanZoomSettings();

    IGestureSettings getGestureSettings();

    IHitTestToleranceSettings getHitTestToleranceSettings();

    IImageResourceLimitSettings getImageResourceLimitSettings();

    IUnboundSettings getUnboundSettings();
}
