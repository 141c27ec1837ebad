/*
 * Full-size overlay that shows a message with up to three buttons and hides itself when a button
 * is clicked. Construction inflates modal_prompt_view into this view, finds the body text and the
 * three buttons, reads four colours and leaves the view GONE. showPrompt picks colours by theme,
 * fills in the texts, wires or hides each button and then makes the overlay visible. Each button's
 * listener hides the overlay before calling the caller's handler, so handlers run with the prompt
 * already invisible.
 */
package com.norletor.board.commonui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ModalPromptView extends LinearLayout {
    private static final String TAG = ModalPromptView.class.getSimpleName();
    private Button _yesButton;
    private Button _noButton;
    private Button _cancelButton;
    private TextView _bodyView;
    /**
     * Read once in init. showPrompt pairs a background colour with the text colour of the opposite
     * shade.
     */
    private int darkBackgroundColor;
    private int lightBackgroundColor;
    private int darkTextColor;
    private int lightTextColor;

    public ModalPromptView(Context context) {
        this(context, null);
    }

    public ModalPromptView(Context context, AttributeSet attrs) {
        // R.style.DefaultModalPromptView goes in as the third argument, so it reaches both the
        // LinearLayout super and init's attribute lookup as defStyleAttr.
        this(context, attrs, R.style.DefaultModalPromptView);
    }

    public ModalPromptView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // The layout's children are attached to this view, which is why the findViewById calls
        // below find them here.
        inflate(getContext(), R.layout.modal_prompt_view, this);
        ViewGroup.LayoutParams params = getLayoutParams();
        // When no params are attached, new full-size ones are created. Otherwise the attached ones
        // are set to match_parent in both directions.
        if(params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        setLayoutParams(params);
        setGravity(Gravity.CENTER);
        setOrientation(VERTICAL);
        // Starts hidden; only showPrompt makes it visible.
        setVisibility(GONE);
        // Because it is clickable, the overlay consumes touches on its empty area, so views
        // underneath don't get them while it is shown.
        setClickable(true);

        _bodyView = (TextView) findViewById(R.id.prompt_body_text);
        _yesButton = (Button) findViewById(R.id.prompt_button_yes);
        _noButton = (Button) findViewById(R.id.prompt_button_no);
        _cancelButton = (Button) findViewById(R.id.prompt_button_cancel);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ModalPromptView, defStyleAttr, R.style.DefaultModalPromptView);
        Log.d(TAG, "Looking up color resources.");
        Resources resources = getResources();
        try {
            // Each colour falls back to the platform black or white when attrs, the theme and
            // DefaultModalPromptView all leave it unset.
            this.darkBackgroundColor = a.getColor(R.styleable.ModalPromptView_darkBackgroundColor, resources.getColor(android.R.color.black));
            this.lightBackgroundColor = a.getColor(R.styleable.ModalPromptView_lightBackgroundColor, resources.getColor(android.R.color.white));
            this.darkTextColor = a.getColor(R.styleable.ModalPromptView_darkTextColor, resources.getColor(android.R.color.black));
            this.lightTextColor = a.getColor(R.styleable.ModalPromptView_lightTextColor, resources.getColor(android.R.color.white));
        } finally {
            a.recycle();
        }

        Log.d(TAG, "Dark background: "+ Integer.toHexString(darkBackgroundColor));
        Log.d(TAG, "Light background: "+ Integer.toHexString(lightBackgroundColor));
        Log.d(TAG, "Dark Text: "+ Integer.toHexString(darkTextColor));
        Log.d(TAG, "Light Text: "+ Integer.toHexString(lightTextColor));
    }

    /**
     * Texts are given as string resource ids, and a button text id of 0 hides that button.
     * Listeners are replaced on every call, so handlers from an earlier prompt are dropped. A null
     * handler means a click only hides the prompt. bodyTextResId has no 0 check and goes straight
     * to setText, so it must name a real string.
     */
    public void showPrompt(boolean lightTheme, int bodyTextResId, int yesTextResId, int noTextResId, int cancelTextResId,
                           final View.OnClickListener yesHandler, final View.OnClickListener noHandler) {

        // A light theme gives a light background with dark text; a dark theme gives a dark
        // background with light text.
        int background = lightTheme ? lightBackgroundColor : darkBackgroundColor;
        int textColor = lightTheme ?  darkTextColor : lightTextColor;
        Log.d(TAG, "Setting background colour: "+ Integer.toHexString(background));
        Log.d(TAG, "Setting text colour: "+ Integer.toHexString(textColor));
        setBackgroundColor(background);
        _bodyView.setText(bodyTextResId);
        _bodyView.setTextColor(textColor);

        if(yesTextResId != 0) {
            _yesButton.setText(yesTextResId);
            _yesButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The overlay becomes INVISIBLE rather than GONE, so it keeps its layout space
                    // until it is shown again.
                    ModalPromptView.this.setVisibility(INVISIBLE);
                    if(yesHandler != null) {
                        yesHandler.onClick(v);
                    }
                }
            });
            _yesButton.setVisibility(VISIBLE);
        } else {
            _yesButton.setVisibility(GONE);
        }

        if(noTextResId != 0) {
            _noButton.setText(noTextResId);
            _noButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ModalPromptView.this.setVisibility(INVISIBLE);
                    if(noHandler != null) {
                        noHandler.onClick(v);
                    }
                }
            });
            _noButton.setVisibility(VISIBLE);
        } else {
            _noButton.setVisibility(GONE);
        }

        if(cancelTextResId != 0) {
            _cancelButton.setText(cancelTextResId);
            // Cancel takes no handler; clicking it only hides the prompt.
            _cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ModalPromptView.this.setVisibility(INVISIBLE);
                }
            });
            _cancelButton.setVisibility(VISIBLE);
        } else {
            _cancelButton.setVisibility(GONE);
        }

        // Made visible last, after all texts, colours and buttons are set.
        setVisibility(View.VISIBLE);
    }
}
