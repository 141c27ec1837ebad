/*
 * Inflates the prompt card layout into itself, fills the card's views from a ModalPromptModel and
 * shows itself over the whole parent. The layer starts GONE. showPrompt positions the card through
 * margins and binds the text, icon, header colour and up to three buttons. It then hands the
 * model's cancel listener and erase rect to DialogLayout, so touches beside the card cancel and
 * touches in the erase rect reach the views below. A reused view is rebound in full, except that
 * the header colour and button backgrounds keep their previous values when the model gives 0.
 */
package com.norletor.board.commonui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A layer that shows a prompt card at the model's position. Any card button hides the prompt
 * before running its handler; a touch beside the card hides it and reports a cancel.
 */
public class NewModalPromptView extends DialogLayout {
    private final View card;
    private final View header;
    private final ImageView icon;
    private final TextView infoText;
    private final TextView moreInfoText;
    private final Button okButton;
    private final Button noButton;
    private final Button neutralButton;

    public NewModalPromptView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.commonui_prompt_card, this, true);
        card = findViewById(R.id.prompt_card);
        header = findViewById(R.id.prompt_header);
        icon = findViewById(R.id.prompt_icon);
        infoText = findViewById(R.id.prompt_info_text);
        moreInfoText = findViewById(R.id.prompt_more_info_text);
        okButton = findViewById(R.id.prompt_button_ok);
        noButton = findViewById(R.id.prompt_button_no);
        neutralButton = findViewById(R.id.prompt_button_neutral);
        // Fills its parent, so any touch outside the card lands on this layer's cancel handling.
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setVisibility(GONE);
    }

    public void showPrompt(ModalPromptModel model) {
        // Assumes the card's layout params are FrameLayout params; any other type throws
        // ClassCastException.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) card.getLayoutParams();
        params.leftMargin = model.getX();
        params.topMargin = model.getY();
        card.setLayoutParams(params);

        if (model.getHeaderColor() != 0) {
            header.setBackgroundColor(getContext().getColor(model.getHeaderColor()));
        }
        if (model.getDialogIconRes() != 0) {
            icon.setImageResource(model.getDialogIconRes());
            icon.setVisibility(VISIBLE);
        } else {
            icon.setVisibility(GONE);
        }
        bindText(infoText, model.getDialogInfoRes());
        bindText(moreInfoText, model.getMoreInfoRes());
        bindButton(okButton, model.getOkButtonText(), model.getOkButtonBackground(), model.getYesHandler());
        bindButton(noButton, model.getNoButtonText(), model.getNoButtonBackground(), model.getNoHandler());
        bindButton(neutralButton, model.getNeutralButtonText(), model.getNeutralButtonBackground(), model.getNeutralHandler());

        setOnCancelListener(model.getCancelListener());
        // Null clears a pass-through area left by an earlier model.
        setPassThroughRect(model.getEraseRect());
        setVisibility(VISIBLE);
    }

    private void bindText(TextView view, int textRes) {
        if (textRes != 0) {
            view.setText(textRes);
            view.setVisibility(VISIBLE);
        } else {
            view.setVisibility(GONE);
        }
    }

    private void bindButton(Button button, int textRes, int backgroundRes, final OnClickListener handler) {
        if (textRes == 0) {
            button.setVisibility(GONE);
            return;
        }
        button.setText(textRes);
        if (backgroundRes != 0) {
            button.setBackgroundResource(backgroundRes);
        }
        // A new listener on each bind replaces the previous model's handler on this button.
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden first, so the handler may show another prompt.
                NewModalPromptView.this.setVisibility(INVISIBLE);
                if (handler != null) {
                    handler.onClick(v);
                }
            }
        });
        button.setVisibility(VISIBLE);
    }
}
