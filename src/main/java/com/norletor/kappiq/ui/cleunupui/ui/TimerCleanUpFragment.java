/*
 * Runs the on-screen countdown before an automatic clean-up and reports how the countdown ended. A
 * TimerCleanUpPresenter is created in onCreate, bound to this view in onResume, and cancelled and
 * unbound in onPause. While bound it can call updateTimerText, startcleanUp and close through
 * ITimerCleanUpFragment. startcleanUp records an automatic run and hands off to the hosting
 * activity through OnTimerCallback. The cancel button records a user cancellation and finishes the
 * activity.
 */
package com.norletor.kappiq.ui.cleunupui.ui;

import android.app.Fragment;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norletor.kappiq.analytics.MixPanelWrapper;
import com.norletor.kappiq.ui.R;
import com.norletor.kappiq.ui.cleunupui.presenter.TimerCleanUpPresenter;

/**
 * Fragment for clean up timer view.
 */
public class TimerCleanUpFragment extends Fragment implements ITimerCleanUpFragment {
    /**
     * The hosting activity must implement this, and onTimerElapsed is how the fragment hands off
     * once the countdown ends.
     */
    public interface OnTimerCallback {
        void onTimerElapsed();
    }
    private static final String TAG = "TimerCleanUpFragment";
    private static final String AUTHORITY = "smart.settings.advanced.AdvancedSettingsProvider";
    private static final String BOARD_RESET_POLICY_KEY = "board_reset_policy_key";
    /**
     * sendMetric appends BOARD_RESET_POLICY_KEY to this base URI to query a single setting row.
     */
    public final static Uri uri = Uri.parse("content://" + AUTHORITY);

    private TimerCleanUpPresenter presenter;
    private OnTimerCallback callback;

    private TextView timerTextView;
    private Button cancelBtn;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(TAG, "on activity created");
        // The cast throws ClassCastException if the activity does not implement OnTimerCallback,
        // and callback stays null until this point.
        callback = (OnTimerCallback) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new TimerCleanUpPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_timer_clean_up, container, false);

        // Tapping the root view cancels and closes without sending any metric, unlike the cancel
        // button.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
                presenter.cancelTimer();
            }
        });

        timerTextView = (TextView) rootView.findViewById(R.id.timer_text_view);

        cancelBtn = (Button) rootView.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.cancelTimer();
                // Records canceledByUser true before finishing, while getActivity() still returns
                // the activity that sendMetric needs.
                sendMetric(true);
                getActivity().finish();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "bind");
        presenter.bind(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "unbind");
        // The cancel comes before unBind so that the presenter still holds this view when it is
        // cancelled.
        presenter.cancelTimer();
        presenter.unBind();
    }

    @Override
    public void updateTimerText(String timerText) {
        timerTextView.setText(timerText);
    }

    @Override
    public void startcleanUp() {
        Log.d(TAG, "start clean up");

        // Expiry records canceledByUser false, then passes control to the activity.
        sendMetric(false);

        callback.onTimerElapsed();
    }
    @Override
    public void close() {
        getActivity().finish();
    }

    private void sendMetric(boolean canceledByUser) {
		ContentResolver contentResolver = getActivity().getContentResolver();
		// Stays 0 when the cursor is null or has no rows, so the event reports a period of 0.
		int timePeriod = 0;
        Cursor settingCursor = null;
		try {
            settingCursor = contentResolver.query(Uri.withAppendedPath(uri, BOARD_RESET_POLICY_KEY), null, null, null, null);
            if (settingCursor != null && settingCursor.moveToFirst()) {
                // Reads the "value" column as text, and non-numeric text throws
                // NumberFormatException out of sendMetric after the finally block closes the
                // cursor.
                timePeriod = Integer.parseInt(settingCursor.getString(settingCursor.getColumnIndex("value")));
            }
        } finally {
            if (settingCursor != null) {
                settingCursor.close();
            }
        }
		// Seconds to hours
		timePeriod = timePeriod / 60 / 60;
		
        // timePeriod is in whole hours after integer division, so a stored 5400 becomes 1 and
        // anything under 3600 becomes 0; "how" is always the automatic value, so only
        // canceledByUser separates a user cancel from an expiry.
        MixPanelWrapper.track(getActivity(), R.string.mpevent_cleanup_invoked, Pair.create(R.string.mp_param_how, getResources().getString(R.string.mp_param_how_val_automatic)),
				Pair.create(R.string.mp_param_help_invoked, false), Pair.create(R.string.mp_param_canceled_by_user, canceledByUser), Pair.create(
						R.string.mp_param_time_period, timePeriod));

    }
}
