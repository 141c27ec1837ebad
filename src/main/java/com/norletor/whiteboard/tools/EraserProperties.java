/*
 * Holds the eraser's stroke width and lets it pass through an Android Parcel: writeToParcel writes
 * one float, and CREATOR rebuilds the object through the Parcel constructor, which reads that
 * float back. Equality and hashing both depend on the thickness alone.
 */
package com.norletor.whiteboard.tools;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Provides properties for the eraser tool.
 */
public class EraserProperties implements ToolProperties, Parcelable {
    public static final Creator<EraserProperties> CREATOR = new Creator<EraserProperties>() {
        @Override
        public EraserProperties createFromParcel(Parcel in) {
            return new EraserProperties(in);
        }

        @Override
        public EraserProperties[] newArray(int size) {
            return new EraserProperties[size];
        }
    };

    /**
     * Width used by the no-argument constructor, 30 units, unless the float constructor or a
     * parcel replaces it.
     */
    private float _thickness = 30.0f;

    /**
     * Create default eraser properties.
     */
    public EraserProperties() {
    }

    /**
     * Create eraser properties with the given thickness.
     *
     * @param thickness stroke width.
     */
    public EraserProperties(float thickness) {
        _thickness = thickness;
    }

    /**
     * Reads exactly the one float that writeToParcel writes, so any field added later must be
     * written and read in the same position in both methods.
     */
    protected EraserProperties(Parcel in) {
        _thickness = in.readFloat();
    }

    /**
     * Gets the stroke width for this tool.
     *
     * @return float The tool's stroke width.
     */
    public float getThickness() {
        return _thickness;
    }

    @Override
    public String toString() {
        return String.format("EraserProperties{thickness=%f}",
                _thickness);
    }

    @Override
    public int hashCode() {
        int result = 7;
        // Seed 7 times multiplier 31 gives 217, plus the hash of the float; for the default eraser
        // this is 217 plus the hash of 30.0f.
        result = 31 * result + Float.valueOf(_thickness).hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        EraserProperties that = (EraserProperties) obj;
        if (_thickness != that._thickness) {
            return false;
        }
        return true;
    }


    // Parcelable Interface Methods
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(_thickness);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
