/*
 * Detects user inactivity by polling. A repeating timer asks the user-interaction manager for the
 * last user-activity time every 5 seconds, and the answer comes back in
 * onReceivedLastUserActivityTime. While that time stays the same, the uptime elapsed between
 * checks is subtracted from a millisecond countdown; any change refills the countdown to the full
 * period. When the countdown reaches zero, the timer is cancelled and the registered listener is
 * told. initialize must run before the timer starts, or the activity times never come back.
 */
package com.norletor.kappiq.ui.common.managers;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.norletor.kappiq.ui.common.listeners.ILastUserActivityTimeListener;
import com.norletor.kappiq.ui.common.listeners.IUserInactivityTimeoutListener;

import java.util.TimerTask;

public class InactivityTimeoutManager implements IInactivityTimeoutManager, ILastUserActivityTimeListener {
    private static final String TAG = "kappiq:InactTimeoutMgr";
    private static final boolean DEBUG_LOGS = false;
    private static final long TIME_NOT_SET = -1L;

    private Context _context;
    private IUserInteractionManager _userInteractionManager;
    private IUserInactivityTimeoutListener _inactivityTimeoutListener;
    private IInactivityTimer _inactivityTimer;
    private boolean isInactivityTimerExpired;
    /**
     * Milliseconds left before the timeout; refilled from the period whenever activity is seen.
     */
    private long _inactivityTimeoutCounter;
    private long _inactivityTimeoutPeriod; // In milliseconds.
    /**
     * Uptime at the previous unchanged reading, or TIME_NOT_SET to start measuring at the next
     * one.
     */
    private long _prevSystemTime = TIME_NOT_SET;
    /**
     * Starts as TIME_NOT_SET, which equals the -1 that UserInteractionManager returns when it
     * cannot read the time. In that case every reading counts as inactivity.
     */
    private long _prevUserActivityTime = TIME_NOT_SET;

    public InactivityTimeoutManager(Context context, IUserInteractionManager userInteractionManager, IInactivityTimer inactivityTimer) {
        _context = context;
        _userInteractionManager = userInteractionManager;
        _inactivityTimer = inactivityTimer;
    }

    @Override
    public void initialize() {
        // to get the last user interaction time
        _userInteractionManager.setLastUserActivityTimeListener(this);
    }

    @Override
    public void registerInactivityTimeoutListener(IUserInactivityTimeoutListener listener) {
        _inactivityTimeoutListener = listener;
    }

    @Override
    public void startUserInactivityTimer(long timeoutSeconds) {
        // Convert the timeout from seconds to milliseconds.
        _inactivityTimeoutPeriod = timeoutSeconds * 1000;
        // For example, 60 seconds gives a counter of 60000 ms.
        _inactivityTimeoutCounter = _inactivityTimeoutPeriod;

        // Periodic frequency of checking inactivity is 5 seconds.
        _inactivityTimer.startNewTimer(new TimerTask() {
            @Override
            public void run() {
                checkForInactivityTimeout();
            }
        }, 5000);


        // Reset the system and user activity time.
        _prevSystemTime = TIME_NOT_SET;
        // Clearing these makes the next reading a fresh baseline: any real activity time differs
        // from TIME_NOT_SET, so that reading only refills the counter.
        _prevUserActivityTime = TIME_NOT_SET;
        // Reset the expired timer if started again.
        isInactivityTimerExpired = false;
    }

    @Override
    public void cancelUserInactivityTimer() {
        if (_inactivityTimer != null) {
            _inactivityTimer.cancelTimer();
        }
    }

    @Override
    public void onReceivedLastUserActivityTime(long userActivityTime) {
        // Trace with a 60 s timeout and no user input. The first check stores the activity time
        // and refills the counter. The second sees the same time, sets the baseline and subtracts
        // 0. Each later 5 s check subtracts about 5000, so the counter reaches zero roughly 60 s
        // after the second check.
        if (userActivityTime == _prevUserActivityTime) {
            // User is not active. Reduce the inactivity timeout counter
            long systemTime = SystemClock.uptimeMillis();

            if (_prevSystemTime == TIME_NOT_SET) {
                // First check after a reset: start measuring from now.
                _prevSystemTime = systemTime;
            }

            // Decrement the inactivity timer
            long systemTimePassedSinceLastChecked = systemTime - _prevSystemTime;
            _inactivityTimeoutCounter -= systemTimePassedSinceLastChecked;
            _prevSystemTime = systemTime;

            // Cancelling stops further checks, so the listener fires once per start;
            // startUserInactivityTimer must be called again to rearm it.
            if (_inactivityTimeoutCounter <= 0) {
                isInactivityTimerExpired = true;
                _inactivityTimer.cancelTimer();

                if (_inactivityTimeoutListener != null) {
                    _inactivityTimeoutListener.onUserInactivityTimeout();
                }
            }
        } else {
            // Save the last Activity Time & reset the counter when user is active.
            _prevUserActivityTime = userActivityTime;

            try {
                // With the baseline cleared, the next unchanged reading subtracts nothing, so the
                // countdown restarts from the full period.
                _prevSystemTime = TIME_NOT_SET;
                _inactivityTimeoutCounter = _inactivityTimeoutPeriod;
            } catch (Exception err) {
                Log.e(TAG, "Unable to reset inactivity timer", err);
            }
        }
    }

    private void checkForInactivityTimeout() {
        // Runs on each timer tick. The result comes back through onReceivedLastUserActivityTime
        // only if initialize set this manager as the listener.
        if (_userInteractionManager != null) {
            _userInteractionManager.requestLastUserActivityTime();
        }
    }
}
