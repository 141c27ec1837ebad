/*
 * Calls for the countdown screen: updating timer text, starting cleanup, closing.
 */
package com.norletor.kappiq.ui.cleunupui.ui;

public interface ITimerCleanUpFragment {
    void updateTimerText(String s);
    void startcleanUp();
    void close();
}
