/*
 * Contract for starting a repeating task timer and cancelling it.
 */
package com.norletor.kappiq.ui.common.managers;

import java.util.TimerTask;

public interface IInactivityTimer {
    public void startNewTimer(TimerTask timerTask, long duration);
    public void cancelTimer();
}
