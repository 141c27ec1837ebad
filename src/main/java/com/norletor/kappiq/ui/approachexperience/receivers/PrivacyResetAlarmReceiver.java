/*
 * Starts CleanUPActivity when the privacy reset alarm fires, or right away for a manual clean-up
 * request. A manual request launches it marked MANUALLY_CLEAN_UP. Any other broadcast first checks
 * whether the board's own video input is the current one and, if so, launches it marked
 * ON_TIME_CLEAN_UP. When another input is showing, it listens for input changes instead. Once its
 * own input is selected again, it sends the last-action broadcast so LastTouchReceiver restarts
 * the countdown rather than cleaning at once. A static field keeps only the latest receiver's
 * listener waiting.
 */
package com.norletor.kappiq.ui.approachexperience.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.norletor.commonframework.SMARTIOControlManager;
import com.norletor.commonframework.VideoInput;
import com.norletor.kappiq.ui.cleunupui.ui.CleanUPActivity;

/*************************************************
 * Concept:
 * When the alarm fires this will start clean up activity
 * if input is currently on us.
 * ***********************************************
 */

public class PrivacyResetAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "ResetAlarmReceiver";
    private Context mContext;
    private VideoInput mIqVideoInput;
    private SMARTIOControlManager mIOControlManager;
    private Handler mBgHandler;
    private SMARTIOControlManager.EventListener mInputListener;
    // The receiver instance whose listener is currently waiting for the input to switch back.
    private static PrivacyResetAlarmReceiver sWaitingReceiver;


    // Broadcast intent
    public static final String ALARM_ACTION = "com.norletor.kappiq.ui.approachexperience.receivers.CLEAN_AND_PUSH_TO_THE_LIB";
    private static final String CLEAN_UP_ACTION = "com.android.systemui.channels.view.CLEAN_UP_ACTION";
    public static final String MANUALLY_CLEAN_UP = "com.norletor.kappiq.ui.approachexperience.receivers.MANUALLY_CLEAN_UP";
    public static final String ON_TIME_CLEAN_UP = "com.norletor.kappiq.ui.approachexperience.receivers.ON_TIME_CLEAN_UP";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept in a field because the listener callback later uses it to send broadcasts.
        mContext = context;
        Log.d(TAG, "action is: "+ intent.getAction());
        Log.d(TAG, "receive alarm  message");

        // Check the clean up action.
        // if it is manually, send broadcast immediately.
        if (CLEAN_UP_ACTION.equals(intent.getAction())) {
            sendCleanUpBroadcast(true);
        } else {
            // otherwise start the clean up only when the input is on us.
            mIOControlManager = new SMARTIOControlManager(mContext);
            // A fresh manager is made per broadcast. The input it reports as the board's own is
            // saved for the comparisons in isInputOnUs.
            mIqVideoInput = mIOControlManager.getIqVideoInput();
            if (isInputOnUs()) {
                Log.d(TAG, "Input on us. Starting cleunup activity");
                sendCleanUpBroadcast(false);
            } else {
                Log.d(TAG, "Input is not on us. Delaying until switched");
                registerVideoInputEventListener();
            }
        }
    }

    private void sendCleanUpBroadcast(boolean cleanUpAction) {
        Intent cleunupAcitivytIntent = new Intent(mContext, CleanUPActivity.class);
        if (cleanUpAction){
            cleunupAcitivytIntent.setAction(MANUALLY_CLEAN_UP);
        }
        else
        {
            cleunupAcitivytIntent.setAction(ON_TIME_CLEAN_UP);
        }
        // NEW_TASK is needed because a receiver's context is not an activity.
        cleunupAcitivytIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(cleunupAcitivytIntent);
    }

    // Check if we are on the device
    private boolean isInputOnUs() {
        // Reference comparison against the input captured in onReceive.
        return mIOControlManager.getCurrentVideoInput() == mIqVideoInput;
    }

    private void registerVideoInputEventListener() {
        if (mInputListener == null) {
            // Created on the thread running onReceive, so listener callbacks run on that thread's
            // looper.
            mBgHandler = new Handler();
            mInputListener = new SMARTIOControlManager.EventListener(mBgHandler) {


                @Override
                public void onVideoInputStatusReported(VideoInput videoInput, int resX, int resY, String sessionID, String displayName) {

                }

                @Override
                public void onVideoInputSelected(VideoInput videoInput) {
                    Log.d(TAG, "onVideoInputSelected");
                    // Switches to other inputs are ignored; the listener stays registered until
                    // the board's own input is chosen.
                    if (isInputOnUs()) {
                        //  restart the privacy reset timer through LastTouchReceiver
                        Intent ii = new Intent(LastTouchReceiver.INTENT_LAST_ACTION_TIME);
                        // Carrying this extra makes LastTouchReceiver re-arm the alarm rather than
                        // cancel it.
                        ii.putExtra(LastTouchReceiver.LAST_TOUCH_TIME, System.currentTimeMillis());
                        mContext.sendBroadcast(ii);
                        unregisterVideoInputEventListener();
                    }
                }

                @Override
                public void onVideoInputStatusQuery() {

                }

                @Override
                public void onTransitionRectQueried() {

                }
            };
            // A receiver from an earlier alarm may still be waiting. Its listener is removed first
            // so only this one reacts to the switch back.
            if (sWaitingReceiver != null) {
                sWaitingReceiver.unregisterVideoInputEventListener();
            }
            sWaitingReceiver = this;
            mIOControlManager.registerListener(mInputListener);
        }
    }

    private void unregisterVideoInputEventListener() {
        mIOControlManager.unregisterListener(mInputListener);
        mInputListener = null;
        mBgHandler = null;
        // Clears the static slot only if it still points here, so a newer waiting receiver is not
        // forgotten.
        if (sWaitingReceiver == this) {
            sWaitingReceiver = null;
        }
    }
}
