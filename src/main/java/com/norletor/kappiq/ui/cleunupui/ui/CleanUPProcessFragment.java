/*
 * Shows the cleanup progress. A progress bar animates from 0 to 500 over a duration supplied by
 * the presenter, while the step labels fade out one after another and their container slides up.
 * The presenter's cleanup broadcasts are sent at most once per fragment instance. When the
 * progress animation ends, the presenter either finishes the activity or shows the home screen,
 * and the fragment is marked finished so that its next pause finishes the activity. The presenter
 * is bound on every resume and unbound on every pause.
 */
package com.norletor.kappiq.ui.cleunupui.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norletor.kappiq.ui.R;
import com.norletor.kappiq.ui.cleunupui.presenter.CleanUpProcessPresenter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CleanUPProcessFragment extends Fragment implements ICleanUpProcessFragment {
    private static final String TAG = "CleanUPProcessFragment";

    /**
     * Progress range only; the bar's speed comes from the animator duration, not from this value.
     */
    private final int MAX_PROGRESS_BAR_VALUE = 500;
    private final int MIN_PROGRESS_BAR_VALUE = 0;
    private final int FADE_OUT_DURATION = 300;
    private final float FADE_OUT_FROM_ALPHA = 1f;
    private final float FADE_OUT_TO_ALPHA = 0f;
    private ProgressBar progressBar;
    private ObjectAnimator progressBarAnimation;
    private TextView cleanChromeTextView;
    private TextView cleanOtherAppTextView;
    private LinearLayout containerForTextViews;
    private boolean finished = false;
    private Animation fadeOut = new AlphaAnimation(FADE_OUT_FROM_ALPHA, FADE_OUT_TO_ALPHA);
    private List<TextView> textViews = new ArrayList<>();
    private CleanUpProcessPresenter presenter;
    private Handler handler;
    private boolean cleanUpStarted = false;

    public CleanUPProcessFragment() {
        fadeOut.setDuration(FADE_OUT_DURATION);
        fadeOut.setFillAfter(true);
        presenter = new CleanUpProcessPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_clean_upprocess, container, false);

        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
        progressBarAnimation = ObjectAnimator.ofInt(progressBar, "progress", MIN_PROGRESS_BAR_VALUE, MAX_PROGRESS_BAR_VALUE);

        progressBarAnimation.setInterpolator(new DecelerateInterpolator());

        progressBarAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                presenter.showHomeScreen();
                // Lets onPause finish the activity once the progress has completed.
                finished = true;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        cleanChromeTextView = ((TextView)rootView.findViewById(R.id.clear_browser_text_view));
        cleanOtherAppTextView = ((TextView)rootView.findViewById(R.id.clear_otherapp_text_view));
        containerForTextViews = ((LinearLayout)rootView.findViewById(R.id.information_layout));

        // Index 0 is the browser row and index 1 the other-app row; the fade runnable walks them
        // in this order.
        textViews.add(0,cleanChromeTextView);
        textViews.add(1,cleanOtherAppTextView);


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The animator starts here, and onResume later sets its duration from the presenter's
        // timer.
        progressBarAnimation.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.bind(this);
        // updateUI has to hide the disabled rows before the loop below, which drops every row that
        // is no longer VISIBLE.
        presenter.updateUI();
        // Rows are removed through the iterator so that the list can be changed during the walk.
        // Example: with the browser row hidden, only the other-app row is left.
        Iterator<TextView> iterator = textViews.iterator();
        while (iterator.hasNext()) {
            TextView temp = iterator.next();
            if (temp.getVisibility() != View.VISIBLE) {
                iterator.remove();
            }
        }
        // A lone row is highlighted at once; with two rows, the second is highlighted only when
        // the first finishes fading.
        if (textViews.size() == 1) {
            textViews.get(0).setTextColor(Color.parseColor("#ffffff"));
        }
        presenter.updateProgressTimer();
        // Fades out the current item, highlights the next one and moves the list up
        final Runnable runnable = new Runnable() {
            // State of the runnable: the next row to fade and the container's next translationY,
            // which starts at -70 and moves a further -70 after each fade.
            int textViewIndex = 0;
            int transition = -70;
            int deltatransition = 70;
            @Override
            public void run() {
                // The listener is replaced on every run because all rows share the single fadeOut
                // instance.
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        textViews.get(textViewIndex).setVisibility(View.INVISIBLE);
                        ++textViewIndex;
                        if (textViewIndex < textViews.size()) {
                            Log.d(TAG, textViews.get(textViewIndex).getText().toString());
                            textViews.get(textViewIndex).setTextColor((Color.parseColor("#ffffff")));
                        }
                        // Trace: the first fade moves the container to -70 and the next target
                        // becomes -140; the second fade moves it to -140.
                        containerForTextViews.animate().translationY(transition);
                        transition = transition - deltatransition;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                // Example: with two rows, the runs at 300 and 1800 ms fade rows 0 and 1, and the
                // run at 3500 ms finds the index at 2 and does nothing. With no rows, every run
                // does nothing.
                if (textViewIndex < textViews.size()) {
                    textViews.get(textViewIndex).startAnimation(fadeOut);
                }
            }
        };
        // Guards against onResume repeating, so the cleanup broadcasts are sent only once for this
        // fragment instance.
        if (!cleanUpStarted) {
            cleanUpStarted = true;
            presenter.cleanUp();
        }
        // Each resume creates a new handler and runnable and schedules three fade steps at 300,
        // 1800 and 3500 ms.
        handler = new Handler();
        handler.postDelayed(runnable, 300);
        handler.postDelayed(runnable, 1800);
        handler.postDelayed(runnable, 3500);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (handler != null) {
            // Drops any pending fade steps; the next resume reposts them with a fresh runnable
            // that starts again from the first row.
            handler.removeCallbacksAndMessages(null);
        }
        if (finished && getActivity() != null) {
            getActivity().finish();
        }
        // Clears the presenter's references and service binding; the next onResume binds it again.
        presenter.unbind();
    }

    @Override
    public void hideBrowserCleanAp() {
        cleanChromeTextView.setVisibility(View.GONE);
    }

    @Override
    public void hideOtherAppCleanAp() {
        cleanOtherAppTextView.setVisibility(View.GONE);
    }

    @Override
    public void updateProgressTime(int timeProgressBarTimer) {
        Log.d(TAG, "update progress time: "+timeProgressBarTimer);
        // The value is in milliseconds and comes from the model's progress timer after updateUI
        // has shortened it.
        progressBarAnimation.setDuration(timeProgressBarTimer);
    }
}
