/*
 * Carries one tool's ToolID and its PenProperties across processes as a Parcelable. It is the
 * element type of the tool list that ToolMapHelper reads into a map.
 */
package com.norletor.commoncommandbar.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.norletor.bindings.whiteboard.tools.PenProperties;
import com.norletor.boardtoolid.ToolID;

/**
 * A tool and the pen properties the command bar chose for it.
 */
public class ToolEvent implements Parcelable {
    private final ToolID toolID;
    private final PenProperties penProperties;

    public ToolEvent(ToolID toolID, PenProperties penProperties) {
        this.toolID = toolID;
        this.penProperties = penProperties;
    }

    protected ToolEvent(Parcel in) {
        // Reads in the same order writeToParcel writes, each with its own class's loader so the
        // nested Parcelables can be found.
        toolID = in.readParcelable(ToolID.class.getClassLoader());
        penProperties = in.readParcelable(PenProperties.class.getClassLoader());
    }

    public ToolID getToolID() {
        return toolID;
    }

    public PenProperties getPenProperties() {
        return penProperties;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags are passed on to both nested objects.
        dest.writeParcelable(toolID, flags);
        dest.writeParcelable(penProperties, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ToolEvent> CREATOR = new Creator<ToolEvent>() {
        @Override
        public ToolEvent createFromParcel(Parcel in) {
            return new ToolEvent(in);
        }

        @Override
        public ToolEvent[] newArray(int size) {
            return new ToolEvent[size];
        }
    };

    @Override
    public String toString() {
        // Relies on toString of both parts; a null part prints as null.
        return "ToolEvent{" + toolID + ", " + penProperties + "}";
    }
}
