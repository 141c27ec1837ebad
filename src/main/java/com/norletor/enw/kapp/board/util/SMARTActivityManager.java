/*
 * Wraps the platform service registered as "SMARTActivityManager". Each method forwards a package
 * name to that service and prints any exception instead of throwing it.
 */
package com.norletor.enw.kapp.board.util;

import android.content.Context;
import android.os.IBinder;
import android.os.ISMARTActivityManager;

public class SMARTActivityManager {

    private ISMARTActivityManager mActivityManager;

    public SMARTActivityManager(Context context) {
        // The service object is cast to IBinder and turned into the typed interface through
        // Stub.asInterface.
        mActivityManager = ISMARTActivityManager.Stub.asInterface((IBinder) context.getSystemService("SMARTActivityManager"));
    }

    public void clearCache(String packageName) {
        try {
            mActivityManager.clearCache(packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void moveToForeground(String packageName) {
        try {
            mActivityManager.moveToForeground(packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
