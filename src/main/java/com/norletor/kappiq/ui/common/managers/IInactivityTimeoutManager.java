/*
 * Contract for an inactivity watchdog: initialize it, register a timeout listener, then start the
 * timer with a timeout or cancel the checks.
 */
package com.norletor.kappiq.ui.common.managers;

import com.norletor.kappiq.ui.common.listeners.IUserInactivityTimeoutListener;

public interface IInactivityTimeoutManager {
    public void initialize();
    public void cancelUserInactivityTimer();
    public void startUserInactivityTimer(long timeout);
    public void registerInactivityTimeoutListener(IUserInactivityTimeoutListener listener);
}
