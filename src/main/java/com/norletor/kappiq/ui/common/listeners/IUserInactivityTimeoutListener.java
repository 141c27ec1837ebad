/*
 * Callback fired once the user has stayed inactive for the configured timeout.
 */
package com.norletor.kappiq.ui.common.listeners;

public interface IUserInactivityTimeoutListener {
    public void onUserInactivityTimeout();
}
