/*
 * Parcelable enum written as its ordinal and read back by indexing values(). Reordering or
 * inserting constants changes what an existing parcel decodes to, and an out-of-range ordinal
 * throws ArrayIndexOutOfBoundsException.
 */
package com.norletor.board.commonui.commondialogs.types;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Kind of common dialog; every kind but ALERT_DIALOG nests a fragment.
 */
public enum DialogType implements Parcelable {
    ALERT_DIALOG,
    SINGLE_CHOICE_DIALOG,
    INPUT_TEXT_DIALOG,
    PROGRESS_DIALOG,
    CUSTOM_DIALOG;

    public static final Creator<DialogType> CREATOR = new Creator<DialogType>() {
        @Override
        public DialogType createFromParcel(Parcel source) {
            return values()[source.readInt()];
        }

        @Override
        public DialogType[] newArray(int size) {
            return new DialogType[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }
}
