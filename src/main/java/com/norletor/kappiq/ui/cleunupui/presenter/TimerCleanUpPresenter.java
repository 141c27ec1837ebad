/*
 * Runs the countdown shown before an automatic cleanup. bind builds a CountDownTimer from the
 * model's total time and tick interval and starts it at once. Each tick passes the remaining time
 * to the fragment as mm:ss text, and when the countdown finishes the fragment is told to start the
 * cleanup. cancelTimer relies on bind having created the timer.
 */
package com.norletor.kappiq.ui.cleunupui.presenter;

import android.os.CountDownTimer;

import com.norletor.kappiq.ui.cleunupui.model.CleanUpModel;
import com.norletor.kappiq.ui.cleunupui.ui.ITimerCleanUpFragment;
import com.norletor.kappiq.ui.cleunupui.ui.TimerCleanUpFragment;

public class TimerCleanUpPresenter {
    private static final String TAG = "TimerCleanUpPresenter";
    private ITimerCleanUpFragment view;
    private CleanUpModel model;

    private CountDownTimer timer;
    public void bind(TimerCleanUpFragment timerCleanUpFragment) {
        view = timerCleanUpFragment;
        model = new CleanUpModel(timerCleanUpFragment.getActivity());
        timer = new CountDownTimer(model.getTimeForTimer(), model.getTimerTick()) {
            @Override
            public void onTick(long l) {
                // Example: l = 125000 gives 125 % 60 = 5 seconds and 2 minutes, shown as "02:05";
                // minutes wrap at 60, so whole hours are not shown.
                int seconds = (int) (l / 1000) % 60;
                int minutes = (int) ((l / (1000 * 60)) % 60);
                String STimer = String.format("%02d:%02d", minutes, seconds);
                timerCleanUpFragment.updateTimerText(STimer);
            }

            @Override
            public void onFinish() {
                // Both callbacks call the fragment parameter directly rather than the view field,
                // so they still reach it after unBind clears view.
                timerCleanUpFragment.startcleanUp();
            }
        };
        timer.start();
    }
    public void unBind() {
        view = null;
    }

    public void cancelTimer() {
        timer.cancel();
    }
}
