/*
 * Keeps a one-shot privacy reset alarm in step with user activity and settings. A last-action
 * broadcast carrying LAST_TOUCH_TIME restarts the countdown, one without that extra cancels it,
 * and a security settings change re-arms it with the current timeout. The countdown length is read
 * from the board settings provider each time the alarm is armed, and the alarm is delivered to
 * PrivacyResetAlarmReceiver when it fires. While the timeout is not positive or device setup is
 * not complete, arming is skipped and any pending alarm is cancelled.
 */
package com.norletor.kappiq.ui.approachexperience.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

/*************************************************
 * Concept:
 * 1. Receive the user last touch time,
 * if there is no touch for configurable amount of time,
 * clean privacy data.
 * 2. Reconfigure the timer when the security settings change.
 * ***********************************************
 */
public class LastTouchReceiver extends BroadcastReceiver
{
    public static final String LAST_TOUCH_TIME = "LAST_TOUCH_TIME";
    public static final String INTENT_LAST_ACTION_TIME = "com.android.server.smartinputreceiver.LAST_ACTION_TIME";

    private static final String NOTIFY_SECURITY_SETTINGS_CHANGED_ACTION = "com.android.settings.security.SECURITY_CHANGED";

    private static final String TAG = "LastTouchReceiver";

    // Provider of the board settings.
    private static final Uri AUTHORITY = Uri.parse("content://"+"smart"+".settings"+".advanced."+"AdvancedSettingsProvider");

    // key to the privacy reset timeout (in seconds) from Settings
    private static final String PRIVACY_RESET_TIMER_KEY = "board_reset_policy_key";

    // key to user setup completed Settings
    private static final String USER_SETUP_COMPLETE = "user_setup_complete";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent ii = new Intent(context, PrivacyResetAlarmReceiver.class);
        Log.d(TAG, "Got Action: " + intent.getAction());
        // Request code 1 and the same target component give an equal PendingIntent on each call,
        // so cancel and set act on a single alarm instead of stacking new ones.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, ii, PendingIntent.FLAG_UPDATE_CURRENT);
        if (INTENT_LAST_ACTION_TIME.equals(intent.getAction())) {
            // The extra's value is not read; only its presence decides between restarting and
            // cancelling.
            if (intent.hasExtra(LAST_TOUCH_TIME)){
                configureAlarm(context, pendingIntent);
            }
            else{
                cancelAlarm(pendingIntent, context);
            }
        }

        // A settings change re-arms the alarm from now, using whatever timeout the provider holds
        // at that moment.
        if (NOTIFY_SECURITY_SETTINGS_CHANGED_ACTION.equals(intent.getAction())){
            configureAlarm(context, pendingIntent);
        }
    }
    /**
     * Returns the timeout in seconds from the provider row's "value" column. No row or a
     * non-numeric value leaves it at 0, which configureAlarm treats as disabled.
     */
    private int secondsToReset (Context context){
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(AUTHORITY, PRIVACY_RESET_TIMER_KEY);
        Cursor cursor = null;
        int secondsToReset = 0;
        try{
            cursor = contentResolver.query(uri, null, null, null, null);
            if (cursor!= null && cursor.moveToFirst()) {
                int keyIndex = cursor.getColumnIndex("value");
                secondsToReset = Integer.parseInt(cursor.getString(keyIndex));
                Log.d(TAG, "time to reset is: " + secondsToReset);
            }
        } catch (NumberFormatException illegalConverstion){
            //return secondsToReset as zero. Deafult value disable the feature.
        } finally {
            if (cursor!= null) cursor.close();
        }
        return secondsToReset;
    }

    private void cancelAlarm(PendingIntent pendingIntent, Context context){
        Log.d(TAG, "disabled privacy reset, cacnel alarm");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }


    private void configureAlarm(Context context, PendingIntent pendingIntent){
        if (secondsToReset(context)<=0 || !isUserSetupComplete(context)){
            cancelAlarm(pendingIntent, context);
        }
        else {
            Log.d(TAG, "reset alarm");
            // A value of 300 gives 300000 ms, added to elapsedRealtime so the alarm fires five
            // minutes from now, counting time spent asleep and waking the device.
            long timeToReset = secondsToReset(context) * 1000;
            long alarmTime = timeToReset + SystemClock.elapsedRealtime();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Cancelling first drops any pending countdown so only the new deadline remains.
            alarmManager.cancel(pendingIntent);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime, pendingIntent);
        }
    }

    private boolean isUserSetupComplete(Context context){
        // A missing setting reads as 0, so setup is treated as incomplete.
        int isUserSetup  = Settings.Secure.getInt(context.getContentResolver(), USER_SETUP_COMPLETE, 0);
        return isUserSetup!=0;
    }
}
