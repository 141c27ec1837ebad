/*
 * Pairs a ToolType with a PreferredToolColorIndex as a value object. equals and hashCode use both
 * enums, so equal pairs find the same map entry. It crosses processes as two ints holding the
 * enums' values, and parseInt turns them back into constants, so None of either type survives the
 * round trip.
 */
package com.norletor.boardtoolid;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Identifies a hardware tool by its type and preferred colour; used as a map key.
 */
public class ToolID implements Parcelable {
    private final ToolType _toolType;
    private final PreferredToolColorIndex _preferredToolColorIndex;

    /**
     * Both parts should be non-null, since hashCode calls hashCode on each of them.
     */
    public ToolID(ToolType toolType, PreferredToolColorIndex preferredToolColorIndex) {
        _toolType = toolType;
        _preferredToolColorIndex = preferredToolColorIndex;
    }

    public ToolType getToolType() {
        return _toolType;
    }

    public PreferredToolColorIndex getPreferredToolColorIndex() {
        return _preferredToolColorIndex;
    }

    @Override
    public String toString() {
        return String.format("ToolID{toolType=%s, preferredToolColorIndex=%s}", _toolType, _preferredToolColorIndex);
    }

    @Override
    public int hashCode() {
        // Enum hash codes depend on object identity, so this hash holds within one process only;
        // it is never written to a parcel.
        return 31 * _toolType.hashCode() + _preferredToolColorIndex.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ToolID that = (ToolID) obj;
        return _toolType == that._toolType && _preferredToolColorIndex == that._preferredToolColorIndex;
    }

    protected ToolID(Parcel in) {
        // Reads the two ints in the order writeToParcel writes them; an unknown int becomes None.
        _toolType = ToolType.parseInt(in.readInt());
        _preferredToolColorIndex = PreferredToolColorIndex.parseInt(in.readInt());
    }

    public static final Creator<ToolID> CREATOR = new Creator<ToolID>() {
        @Override
        public ToolID createFromParcel(Parcel in) {
            return new ToolID(in);
        }

        @Override
        public ToolID[] newArray(int size) {
            return new ToolID[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_toolType.getValue());
        dest.writeInt(_preferredToolColorIndex.getValue());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
