package com.norletor.commonframework.handwritingrecognition;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the board's handwriting service's text asset status (another app's type): whether
 * the text assets of a language are installed.
 */
public class LocaleStatus implements Parcelable {
    private final String locale;
    private final boolean installed;

    public LocaleStatus(String locale, boolean installed) {
        this.locale = locale;
        this.installed = installed;
    }

    public String getLocale() {
        return locale;
    }

    public boolean isInstalled() {
        return installed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(locale);
        dest.writeInt(installed ? 1 : 0);
    }

    public static final Creator<LocaleStatus> CREATOR = new Creator<LocaleStatus>() {
        @Override
        public LocaleStatus createFromParcel(Parcel in) {
            return new LocaleStatus(in.readString(), in.readInt() != 0);
        }

        @Override
        public LocaleStatus[] newArray(int size) {
            return new LocaleStatus[size];
        }
    };
}
