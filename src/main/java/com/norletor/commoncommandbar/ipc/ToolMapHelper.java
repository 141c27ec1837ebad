package com.norletor.commoncommandbar.ipc;

import android.os.Bundle;

import com.norletor.bindings.whiteboard.tools.PenProperties;
import com.norletor.boardtoolid.ToolID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ToolMapHelper {
    /**
     * Reads the ToolEvents listed under CCB_MSG_PARAMETER_TOOL_EVENTS. A later event for the same
     * tool replaces an earlier one; with no list the map is empty.
     */
    public static Map<ToolID, PenProperties> getToolsMap(Bundle bundle) {
        bundle.setClassLoader(ToolEvent.class.getClassLoader());
        ArrayList<ToolEvent> events = bundle.getParcelableArrayList(IPCValues.CCB_MSG_PARAMETER_TOOL_EVENTS);
        Map<ToolID, PenProperties> tools = new HashMap<>();
        if (events != null) {
            for (ToolEvent event : events) {
                if (event != null) {
                    tools.put(event.getToolID(), event.getPenProperties());
                }
            }
        }
        return tools;
    }
}
