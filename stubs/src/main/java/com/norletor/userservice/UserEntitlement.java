package com.norletor.userservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the sign-in app's entitlement parcelable (another app's type). The client only
 * passes it on, so it carries no fields.
 */
public class UserEntitlement implements Parcelable {
    public static final Creator<UserEntitlement> CREATOR = new Creator<UserEntitlement>() {
        @Override
        public UserEntitlement createFromParcel(Parcel source) {
            return new UserEntitlement();
        }

        @Override
        public UserEntitlement[] newArray(int size) {
            return new UserEntitlement[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
