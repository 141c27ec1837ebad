/*
 * A message bar whose buttons appear once they are given text. Every visibility change goes
 * through the overridden setVisibility, which cancels any pending hide. When auto-disappear is on
 * and the bar becomes visible, it schedules a hide after the configured delay. Call
 * setAutoDisappear before showing the bar, because the delay is only read at the moment it becomes
 * visible.
 */
package com.norletor.sharedlobby.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norletor.sharedlobby.R;

/**
 * A message bar with up to two buttons; a button shows once it has a text. It can hide itself a
 * while after it is shown.
 */
public class BottomNotificationView extends LinearLayout {

    private final TextView message;
    private final Button leftButton;
    private final Button rightButton;
    /**
     * Hides through the overridden setVisibility, which also clears this same callback.
     */
    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };
    private boolean autoDisappear;
    private long autoDisappearMs;

    public BottomNotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.lobby_bottom_notification, this);
        message = findViewById(R.id.lobby_notification_message);
        leftButton = findViewById(R.id.lobby_notification_left);
        rightButton = findViewById(R.id.lobby_notification_right);
    }

    public void setMessage(int resId) {
        message.setText(resId);
    }

    public void setLeftButtonText(int resId) {
        // Nothing here hides a button again once it has been given text.
        leftButton.setText(resId);
        leftButton.setVisibility(VISIBLE);
    }

    public void setRightButtonText(int resId) {
        rightButton.setText(resId);
        rightButton.setVisibility(VISIBLE);
    }

    public void setLeftButtonListener(OnClickListener listener) {
        leftButton.setOnClickListener(listener);
    }

    public void setRightButtonListener(OnClickListener listener) {
        rightButton.setOnClickListener(listener);
    }

    public void setAutoDisappear(boolean autoDisappear, long delayMs) {
        this.autoDisappear = autoDisappear;
        this.autoDisappearMs = delayMs;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Removing first restarts the countdown on each show and cancels it on any other state.
        // For example, with a 3000 ms delay, shown at 0 ms and shown again at 2000 ms, the bar
        // hides at 5000 ms.
        removeCallbacks(hide);
        if (visibility == VISIBLE && autoDisappear) {
            postDelayed(hide, autoDisappearMs);
        }
    }
}
