/*
 * Callback that delivers the last user-activity time requested from IUserInteractionManager.
 */
package com.norletor.kappiq.ui.common.listeners;

public interface ILastUserActivityTimeListener {
    void onReceivedLastUserActivityTime(long lastUserActivityTime);
}
