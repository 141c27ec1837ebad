/*
 * Starts a sign-in or sign-out screen in a separate app through an explicit intent, and reads back
 * the mode an app was started in. The launching side passes a mode string and a Messenger from
 * SilentMessageHandler. The started side calls init with its start intent and then asks
 * isSignInMode or isSignOutMode, while getErrorMessenger lets SilentErrorTransport recover the
 * Messenger. State is static and shared across the process.
 */
package com.norletor.silentclient;

import android.content.Context;
import android.content.Intent;
import android.os.Messenger;
import android.util.Log;

public class SilentAction {
    private static final String TAG = "SignInAction";

    /**
     * Set only by init; until then it is null and both mode checks return false.
     */
    private static Intent startIntent;
    private static boolean isDefaultUser = true;

    private static boolean startActivity(Context applicationContext, String mode,
                                         SilentMessageHandler messageHandler) {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.norletor.smartsignin",
                    "com.norletor.smartsignin.activity.MainActivity");
            // NEW_TASK is required when starting an activity from a non-activity context such as
            // the application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("smartsignin_start_mode", mode);
            intent.setExtrasClassLoader(SilentMessageHandler.class.getClassLoader());
            intent.putExtra("smartsignin_error_messenger", messageHandler.getMessenger());
            applicationContext.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "startActivity: ", e);
        }
        return false;
    }

    private static String getActivityMode(final Intent intent) {
        if (intent != null && intent.hasExtra("smartsignin_start_mode")) {
            return intent.getStringExtra("smartsignin_start_mode");
        }
        return null;
    }

    public static boolean startSignIn(Context applicationContext,
                                      SilentMessageHandler messageHandler) {
        return startActivity(applicationContext, "sign_in", messageHandler);
    }

    public static boolean startSignOut(Context applicationContext,
                                       SilentMessageHandler messageHandler) {
        return startActivity(applicationContext, "sign_out", messageHandler);
    }

    public static void init(Intent startIntent, boolean isDefaultUser) {
        SilentAction.startIntent = startIntent;
        SilentAction.isDefaultUser = isDefaultUser;
    }

    public static boolean isSignInMode() {
        // Sign-in counts only for the default user, and sign-out only for a non-default one.
        return "sign_in".equals(getActivityMode(startIntent)) && isDefaultUser;
    }

    public static boolean isSignOutMode() {
        return "sign_out".equals(getActivityMode(startIntent)) && !isDefaultUser;
    }

    public static boolean isSilentMode() {
        return isSignInMode() || isSignOutMode();
    }

    static Messenger getErrorMessenger(final Intent intent) {
        Messenger errorMessenger = null;
        if (intent != null && intent.hasExtra("smartsignin_error_messenger")) {
            intent.setExtrasClassLoader(SilentMessageHandler.class.getClassLoader());
            errorMessenger = intent.getParcelableExtra("smartsignin_error_messenger");
        }
        return errorMessenger;
    }
}
