/*
 * Hosts the cleanup flow. The intent action chooses the first fragment: the confirmation prompt
 * for a manual cleanup or the countdown for a timed one. When the user confirms or the countdown
 * ends, the activity swaps in CleanUPProcessFragment and from then on ignores the back button. The
 * activity finishes itself whenever it is paused, so the flow never resumes after the user leaves
 * it.
 */
package com.norletor.kappiq.ui.cleunupui.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.norletor.kappiq.ui.R;

public class CleanUPActivity extends Activity implements CleanUPFragment.PositiveButtonCallback, TimerCleanUpFragment.OnTimerCallback {
    private static final String TAG = "CleanUPActivity";
    /**
     * Cleared once the process fragment is shown; onBackPressed consults it before deferring to
     * the default behaviour.
     */
    private boolean allowBackButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clean_up);
        allowBackButton = true;

        Fragment fragment = null;
        Intent intent = getIntent();
        if(intent != null) {
            // The picker should not be shown for the cleanup screen
			intent .putExtra("com.android.systemui.channels.SHOW_PICKER",false);
            if ("com.norletor.kappiq.ui.approachexperience.receivers.MANUALLY_CLEAN_UP".equals(intent.getAction())) {
                fragment = new CleanUPFragment();
            }
            else if ("com.norletor.kappiq.ui.approachexperience.receivers.ON_TIME_CLEAN_UP".equals(intent.getAction())) {
                fragment = new TimerCleanUpFragment();
            }
        }

        Log.d(TAG, "onCreate");
        // The fragment is added only on first creation; after re-creation the FragmentManager
        // restores the fragments it had.
        if (null == savedInstanceState) {
            getFragmentManager().beginTransaction()
                    .add(R.id.activity_clean_up_container, fragment)
                    .commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause, such as switching apps or the screen turning off, ends the activity instead
        // of leaving it in the background.
        finish();
    }

    @Override
    public void onPositiveButtonClicked() {
        Log.d(TAG, "on positive button clicked");
        showCleanupProcessFragment();
    }

    @Override
    public void onTimerElapsed() {
        Log.d(TAG, "on timer elapsed");
        showCleanupProcessFragment();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "on back pressed");
        if (allowBackButton) {
            super.onBackPressed();
        }
    }

    private void showCleanupProcessFragment() {
        CleanUPProcessFragment fragment = new CleanUPProcessFragment();
        FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
        fragmentManager.replace(R.id.activity_clean_up_container, fragment);
        // A back stack entry is recorded, but with allowBackButton cleared the back key never pops
        // it.
        fragmentManager.addToBackStack(null);
        fragmentManager.commit();
        // Keeps the user from going back to the prompt or countdown while the cleanup runs.
        allowBackButton = false;
    }
}
