package com.norletor.commonframework;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The use mode the board is set up for. It travels by name, so an unknown name reads as Unknown.
 */
public enum ModuleType implements Parcelable {
    Unknown,
    Enterprise,
    Education;

    public static final Creator<ModuleType> CREATOR = new Creator<ModuleType>() {
        @Override
        public ModuleType createFromParcel(Parcel source) {
            String name = source.readString();
            for (ModuleType type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
            return Unknown;
        }

        @Override
        public ModuleType[] newArray(int size) {
            return new ModuleType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }
}
