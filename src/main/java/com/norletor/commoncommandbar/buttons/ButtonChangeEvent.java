package com.norletor.commoncommandbar.buttons;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;

/**
 * A press of a command bar button, with the button's place on screen.
 */
public class ButtonChangeEvent {
    public static final String KEY_BUTTON_RECT = "button_rect";

    private final String buttonId;
    private final Rect rect;

    private ButtonChangeEvent(String buttonId, Rect rect) {
        this.buttonId = buttonId;
        this.rect = rect;
    }

    /**
     * Null when the message carries no button id. A missing rect reads as an empty one.
     */
    public static ButtonChangeEvent parseButtonChangeMessage(Message msg) {
        Bundle data = msg.peekData();
        if (data == null) {
            return null;
        }
        data.setClassLoader(Rect.class.getClassLoader());
        String buttonId = data.getString(ButtonInfo.KEY_BUTTON_ID);
        if (buttonId == null) {
            return null;
        }
        Rect rect = data.getParcelable(KEY_BUTTON_RECT);
        return new ButtonChangeEvent(buttonId, rect != null ? rect : new Rect());
    }

    public String getButtonId() {
        return buttonId;
    }

    public Rect getRect() {
        return rect;
    }

    @Override
    public String toString() {
        return "ButtonChangeEvent{" + buttonId + ", " + rect + "}";
    }
}
