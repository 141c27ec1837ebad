package com.norletor.bindings.whiteboard.tools;

import android.os.Parcel;

/**
 * Pen tool settings of this package. The values and the parcel layout are those of
 * com.norletor.whiteboard.tools.PenProperties, so one parcels into the other.
 */
public class PenProperties extends com.norletor.whiteboard.tools.PenProperties {

    public PenProperties() {
        super();
    }

    public PenProperties(int penType, int color, float thickness) {
        super(penType, color, thickness);
    }

    protected PenProperties(Parcel in) {
        super(in);
    }

    public static final Creator<PenProperties> CREATOR = new Creator<PenProperties>() {
        @Override
        public PenProperties createFromParcel(Parcel in) {
            return new PenProperties(in);
        }

        @Override
        public PenProperties[] newArray(int size) {
            return new PenProperties[size];
        }
    };
}
