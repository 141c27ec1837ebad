/*
 * Runs a task repeatedly at a fixed interval, using Android's CountDownTimer with a very long
 * total duration so that ticks continue until cancelled. Starting a new timer cancels the previous
 * one. Cancelling clears the task, so a tick that is already queued does nothing.
 */
package com.norletor.kappiq.ui.common.managers;

import android.os.CountDownTimer;
import android.util.Log;

import java.util.TimerTask;

public class InactivityTimer implements IInactivityTimer {
    private static final String TAG = "InactivityTimer";

    private Runnable mTask;
    private CountDownTimer mTimer;

    @Override
    public void startNewTimer(TimerTask task, long delay) {
        Log.d(TAG, "InactivityTimer.startNewTimer: duration " + delay);
        if (mTimer != null) {
            mTimer.cancel();
            mTask = null;
        }
        mTask = task;
        // Roughly 10 year timeout in milliseconds
        mTimer = new CountDownTimer(10 * 364 * 24 * 60 * 60 * 1000L, delay) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (mTask != null) {
                    mTask.run();
                }
            }

            @Override
            public void onFinish() {
                mTimer = null;
            }
        };
        mTimer.start();
    }

    @Override
    public void cancelTimer() {
        Log.d(TAG, "InactivityTimer.cancel");
        mTask = null;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
