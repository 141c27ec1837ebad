/*
 * Holds one command bar button's id and its optional properties, and turns them into a Message for
 * the command bar service. A builder fills in the properties, and merge lays a later update over
 * an earlier one. createButtonMessage writes only the properties that were set into the Bundle, so
 * an unset property is left out rather than sent with a default.
 */
package com.norletor.commoncommandbar.buttons;

import android.os.Bundle;
import android.os.Message;
import android.widget.RemoteViews;

import com.norletor.commoncommandbar.buttons.enums.ButtonState;
import com.norletor.commoncommandbar.buttons.enums.ButtonsLockState;
import com.norletor.commoncommandbar.ipc.IPCValues;

/**
 * A command bar button: its id and the properties set so far. A null property is one that was
 * never set, so it is neither merged nor sent.
 */
public class ButtonInfo {
    /**
     * Bundle keys for a button message; KEY_BUTTON_ID is also read when a ButtonChangeEvent is
     * parsed.
     */
    public static final String KEY_BUTTON_ID = "button_id";
    public static final String KEY_BUTTON_VISIBLE = "button_visible";
    public static final String KEY_BUTTON_ENABLED = "button_enabled";
    public static final String KEY_BUTTON_TEXT = "button_text";
    public static final String KEY_BUTTON_STATE = "button_state";
    public static final String KEY_BUTTON_IMAGE = "button_image";
    public static final String KEY_BUTTON_REMOTE_VIEWS = "button_remote_views";

    private final String buttonId;
    /**
     * These are boxed types, so null can mean the property was never set.
     */
    private Boolean visible;
    private Boolean enabled;
    private String text;
    private ButtonState state;
    private Integer image;
    private RemoteViews remoteViews;

    private ButtonInfo(String buttonId) {
        this.buttonId = buttonId;
    }

    public String getButtonId() {
        return buttonId;
    }

    public Boolean getVisible() {
        return visible;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public ButtonState getState() {
        return state;
    }

    /**
     * Copies every property the other button has set into this one.
     */
    public void merge(ButtonInfo other) {
        // Example: this button has visible=true and text "A", and other has only text "B";
        // afterwards visible is still true and text is "B". Merging can replace a property but
        // never clear it.
        if (other.visible != null) {
            visible = other.visible;
        }
        if (other.enabled != null) {
            enabled = other.enabled;
        }
        if (other.text != null) {
            text = other.text;
        }
        if (other.state != null) {
            state = other.state;
        }
        if (other.image != null) {
            image = other.image;
        }
        if (other.remoteViews != null) {
            remoteViews = other.remoteViews;
        }
    }

    public Message createButtonMessage(String packageName, int what, ButtonsLockState lockState) {
        Bundle data = new Bundle();
        // The id, the package name and the lock state are always written, and the lock state goes
        // by its enum name; the state below is also sent by name.
        data.putString(KEY_BUTTON_ID, buttonId);
        data.putString(IPCValues.CCB_INTENT_PARAMETER_PACKAGE, packageName);
        data.putString(IPCValues.CCB_MSG_PARAMETER_LOCK, lockState.name());
        if (visible != null) {
            data.putBoolean(KEY_BUTTON_VISIBLE, visible);
        }
        if (enabled != null) {
            data.putBoolean(KEY_BUTTON_ENABLED, enabled);
        }
        if (text != null) {
            data.putString(KEY_BUTTON_TEXT, text);
        }
        if (state != null) {
            data.putString(KEY_BUTTON_STATE, state.name());
        }
        if (image != null) {
            data.putInt(KEY_BUTTON_IMAGE, image);
        }
        if (remoteViews != null) {
            data.putParcelable(KEY_BUTTON_REMOTE_VIEWS, remoteViews);
        }
        // A pooled Message with no replyTo; the caller picks what and sends it.
        Message message = Message.obtain();
        message.what = what;
        message.setData(data);
        return message;
    }

    /**
     * Edits a single ButtonInfo in place, and build returns that same object, so with calls made
     * after build still change the built button.
     */
    public static class ButtonInfoBuilder {
        private final ButtonInfo info;

        public ButtonInfoBuilder(String buttonId) {
            info = new ButtonInfo(buttonId);
        }

        public ButtonInfoBuilder withVisible(boolean visible) {
            info.visible = visible;
            return this;
        }

        public ButtonInfoBuilder withEnabled(boolean enabled) {
            info.enabled = enabled;
            return this;
        }

        public ButtonInfoBuilder withText(String text) {
            info.text = text;
            return this;
        }

        public ButtonInfoBuilder withState(ButtonState state) {
            info.state = state;
            return this;
        }

        /**
         * The int is autoboxed, so any value, zero included, counts as set.
         */
        public ButtonInfoBuilder withImage(int imageResId) {
            info.image = imageResId;
            return this;
        }

        public ButtonInfoBuilder withRemoteViews(RemoteViews remoteViews) {
            info.remoteViews = remoteViews;
            return this;
        }

        public ButtonInfo build() {
            return info;
        }
    }
}
