/*
 * Wraps one PendingIntent so it can cross a Binder call as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel both use PendingIntent's null-tolerant parcel helpers, so the two must
 * stay in step, and a null intent round-trips as null.
 */
package com.norletor.commonframework;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries a PendingIntent to the board's update service, which sends it when an alarm fires.
 */
public final class SMARTPendingIntent implements Parcelable {
    private final PendingIntent mPendingIntent;

    public SMARTPendingIntent(PendingIntent pendingIntent) {
        mPendingIntent = pendingIntent;
    }

    public static final Creator<SMARTPendingIntent> CREATOR = new Creator<SMARTPendingIntent>() {
        @Override
        public SMARTPendingIntent createFromParcel(Parcel source) {
            // Reads with the helper that writeToParcel uses, so a null written by the sender comes
            // back as a wrapper holding null.
            return new SMARTPendingIntent(PendingIntent.readPendingIntentOrNullFromParcel(source));
        }

        @Override
        public SMARTPendingIntent[] newArray(int size) {
            return new SMARTPendingIntent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        PendingIntent.writePendingIntentOrNullToParcel(mPendingIntent, dest);
    }
}
