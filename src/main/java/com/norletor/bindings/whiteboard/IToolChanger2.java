/*
 * Every setter returns a Future, and the Boolean ones carry a result the caller must get() to
 * read. Hardware properties are keyed by ToolID and cleared per id or all at once; pen data
 * overrides are keyed by ToolType and cleared per type.
 */
package com.norletor.bindings.whiteboard;

import com.norletor.boardtoolid.ToolID;
import com.norletor.boardtoolid.ToolType;
import com.norletor.whiteboard.tools.ToolProperties;

import java.util.concurrent.Future;

/**
 * Sets the tool used by touches and by each hardware tool of the board.
 */
public interface IToolChanger2
{
    Future<Boolean> setHardwareToolProperties(ToolID hw_tool_id, ToolProperties properties);
    Future<Void> clearHardwareToolProperties(ToolID hw_tool_id);
    Future<Void> clearAllHardwareToolProperties();
    Future<Void> switchTouchToolProperties(ToolProperties properties);
    Future<Boolean> setDefaultToolProperties(ToolProperties properties);
    Future<Boolean> setHardwarePenToolDataOverride(ToolType toolType, int pen_thickness);
    Future<Void> clearHardwareToolDataOverride(ToolType toolType);
}
