/*
 * Contract for reporting the last user-activity time through a listener set beforehand.
 */
package com.norletor.kappiq.ui.common.managers;

import com.norletor.kappiq.ui.common.listeners.ILastUserActivityTimeListener;

public interface IUserInteractionManager {
    void requestLastUserActivityTime();

    void setLastUserActivityTimeListener(ILastUserActivityTimeListener listener);
}
