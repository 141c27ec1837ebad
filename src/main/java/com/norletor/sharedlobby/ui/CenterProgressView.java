/*
 * A progress card that advances one step per incrementProgress and hides itself once the bar
 * reaches its maximum. Set the maximum and reset the bar before each run; nothing here makes the
 * view visible again.
 */
package com.norletor.sharedlobby.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norletor.sharedlobby.R;

/**
 * A centred progress bar with a title and a body. It hides itself when the progress reaches its
 * maximum.
 */
public class CenterProgressView extends LinearLayout {

    private final TextView title;
    private final TextView body;
    private final ProgressBar progressBar;

    public CenterProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.lobby_center_progress, this);
        title = findViewById(R.id.lobby_notification_title);
        body = findViewById(R.id.lobby_notification_body);
        progressBar = findViewById(R.id.lobby_notification_progress);
    }

    public void setTitleText(int resId) {
        title.setText(resId);
    }

    public void setBodyText(int resId) {
        body.setText(resId);
    }

    public void setProgressMax(int max) {
        progressBar.setMax(max);
    }

    public void incrementProgress() {
        progressBar.incrementProgressBy(1);
        // ProgressBar caps progress at its maximum, so the check holds on the final step. With max
        // 3, the third call hides the view; with max 0, the first call does.
        if (progressBar.getProgress() >= progressBar.getMax()) {
            setVisibility(GONE);
        }
    }

    public void resetProgressBar() {
        // Clears only the bar; a view hidden by the last increment stays hidden.
        progressBar.setProgress(0);
    }
}
