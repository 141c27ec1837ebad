/*
 * Holds one eraser thickness, 30 unless another value is given, and implements Parcelable so it
 * can be written to and rebuilt from an Android Parcel, with value-based equals and hashCode.
 */
package com.norletor.bindings.whiteboard.tools;

import android.os.Parcel;
import android.os.Parcelable;

import com.norletor.whiteboard.tools.ToolProperties;

public class EraserProperties implements ToolProperties, Parcelable {
    private float _thickness = 30.0f;

    public EraserProperties() {}

    public EraserProperties(float thickness)
    {
        _thickness = thickness;
    }

    /**
     * Reads the single float in the order writeToParcel wrote it; adding a field means changing
     * both methods together.
     */
    protected EraserProperties(Parcel in) {
        _thickness = in.readFloat();
    }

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

    public float getThickness()
    {
        return _thickness;
    }

    @Override
    public String toString() {
        return String.format("EraserProperties{thickness=%f}", _thickness);
    }

    @Override
    public int hashCode() {
        // Starts from 7 and multiplies by 31, so the result is 217 plus the float's hash.
        int hashCode = 7;
        int seed = 31;
        hashCode = hashCode * seed + Float.valueOf(_thickness).hashCode();
        return hashCode;
    }

    @Override
    public boolean equals(Object otherObject) {
        if (this == otherObject) return true;
        // Comparing with getClass rather than instanceof means a subclass instance never equals an
        // EraserProperties.
        if (otherObject == null || getClass() != otherObject.getClass()) return false;

        EraserProperties other = (EraserProperties)otherObject;
        return this._thickness == other._thickness;
    }

    @Override
    public int describeContents() {
        // Zero, because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(_thickness);
    }
}
