/*
 * Declares tool changes that each return a Future: switching the touch tool, setting or clearing
 * properties for hardware tools keyed by ToolID, and setting default properties.
 */
package com.norletor.enw.whiteboardlite.tools;

import com.norletor.boardtoolid.ToolID;
import com.norletor.whiteboard.tools.ToolProperties;

import java.util.concurrent.Future;

public interface IAsyncToolChanger2 {
    Future<Void> switchTouchToolProperties(ToolProperties toolProperties);

    Future<Boolean> setHardwareToolProperties(ToolID toolID, ToolProperties toolProperties);

    Future<Void> clearHardwareToolProperties(ToolID toolID);

    Future<Void> clearAllHardwareToolProperties();

    Future<Boolean> setDefaultToolProperties(ToolProperties toolProperties);
}
