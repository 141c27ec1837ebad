package com.norletor.whiteboard.tools;

/**
 * Provides properties for the pan/zoom tool.
 */
public class PanZoomProperties implements ToolProperties {
    /**
     * Default pan/zoom properties.
     */
    public static final PanZoomProperties DEFAULT = new PanZoomProperties();
}
