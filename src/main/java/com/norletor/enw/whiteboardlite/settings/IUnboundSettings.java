/*
 * Supplies the single flag for using the pan and zoom optimization.
 */
package com.norletor.enw.whiteboardlite.settings;

public interface IUnboundSettings
{
    boolean getUsePanAndZoomOptimization();
}
