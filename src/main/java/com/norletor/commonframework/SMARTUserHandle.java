package com.norletor.commonframework;

import android.os.UserHandle;

public final class SMARTUserHandle {
    public static final UserHandle CURRENT = UserHandle.CURRENT;

    private static final int OWNER_USER_ID = UserHandle.USER_SYSTEM;

    private SMARTUserHandle() {
    }

    public static int getUserHandle() {
        return UserHandle.myUserId();
    }

    /** The board's default user is the system user that owns the device. */
    public static boolean isDefaultUser() {
        return getUserHandle() == OWNER_USER_ID;
    }

    public static boolean isOwnerUser() {
        return isDefaultUser();
    }
}
