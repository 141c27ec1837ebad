/*
 * Receives the initial map from tool to pen properties with a default thickness, then each later
 * change or reset of a single tool.
 */
package com.norletor.commoncommandbar;

import com.norletor.bindings.whiteboard.tools.PenProperties;
import com.norletor.boardtoolid.ToolID;

import java.util.Map;

public interface IPenPickerListener {
    void onToolsInit(Map<ToolID, PenProperties> toolProperties, int defaultThickness);

    void onToolChanged(ToolID toolID, PenProperties penProperties);

    void onToolReset(ToolID toolID);
}
