/*
 * Calls CleanUpProcessPresenter makes on its view: hiding step rows and setting progress duration.
 */
package com.norletor.kappiq.ui.cleunupui.ui;

public interface ICleanUpProcessFragment {
    void hideBrowserCleanAp();
    void hideOtherAppCleanAp();
    void updateProgressTime(int timeProgressBarTimer);
}
