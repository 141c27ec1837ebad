/*
 * A centred question card that binds a title, a body, a checkbox and three buttons from an
 * inflated layout, and exposes setters for their texts and listeners. It keeps no state of its
 * own: the checkbox value lives in the widget and reaches callers only through the checked-change
 * listener. resetCheckbox and setShowApplyToAll let one instance be reused for several questions.
 */
package com.norletor.sharedlobby.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norletor.sharedlobby.R;

/**
 * A centred question with a title, a body, an "apply to all" checkbox and three buttons.
 */
public class CenterNotificationView extends LinearLayout {

    private final TextView title;
    private final TextView body;
    private final CheckBox checkbox;
    private final Button leftButton;
    private final Button middleButton;
    private final Button rightButton;

    public CenterNotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Orientation is set before inflating so the layout's children stack vertically.
        setOrientation(VERTICAL);
        inflate(context, R.layout.lobby_center_notification, this);
        title = findViewById(R.id.lobby_notification_title);
        body = findViewById(R.id.lobby_notification_body);
        checkbox = findViewById(R.id.lobby_notification_checkbox);
        leftButton = findViewById(R.id.lobby_notification_left);
        middleButton = findViewById(R.id.lobby_notification_middle);
        rightButton = findViewById(R.id.lobby_notification_right);
    }

    public void setTitleText(int resId) {
        title.setText(resId);
    }

    /**
     * Unlike the other setters, this one takes a CharSequence, so built or styled text can be
     * shown.
     */
    public void setBodyText(CharSequence text) {
        body.setText(text);
    }

    public void setCheckboxText(int resId) {
        checkbox.setText(resId);
    }

    public void setLeftButtonText(int resId) {
        leftButton.setText(resId);
    }

    public void setMiddleButtonText(int resId) {
        middleButton.setText(resId);
    }

    public void setRightButtonText(int resId) {
        rightButton.setText(resId);
    }

    public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkbox.setOnCheckedChangeListener(listener);
    }

    public void setLeftButtonClickListener(OnClickListener listener) {
        leftButton.setOnClickListener(listener);
    }

    public void setMiddleButtonClickListener(OnClickListener listener) {
        middleButton.setOnClickListener(listener);
    }

    public void setRightButtonClickListener(OnClickListener listener) {
        rightButton.setOnClickListener(listener);
    }

    public void resetCheckbox() {
        // If the box was checked, unchecking it also fires the checked-change listener.
        checkbox.setChecked(false);
    }

    public void setShowApplyToAll(boolean show) {
        // GONE rather than INVISIBLE, so the hidden checkbox frees its space in the vertical
        // layout.
        checkbox.setVisibility(show ? VISIBLE : GONE);
    }
}
