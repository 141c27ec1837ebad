/*
 * Keeps a client-side copy of the command bar's state (visibility, theme, per-button info, lock
 * state and toast setting) and forwards each change as an android Message through a Messenger.
 * Setters update the local fields first and then try to send, so a null carrier only records the
 * change. pushState and pushGlobalButtonsState replay the stored state as one code 201 message
 * whose bundle holds a list of messages, so a receiver can be brought fully up to date. Buttons
 * live in an insertion-ordered map keyed by id, and partial updates are merged into the stored
 * ButtonInfo.
 */
package com.norletor.commoncommandbar.persistence;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RemoteViews;

import com.norletor.commoncommandbar.buttons.ButtonInfo;
import com.norletor.commoncommandbar.buttons.ButtonValues;
import com.norletor.commoncommandbar.buttons.enums.ButtonState;
import com.norletor.commoncommandbar.buttons.enums.ButtonsLockState;
import com.norletor.commoncommandbar.themes.ThemeInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class CommonCommandBarState {
    private static final String TAG = "CommonCommandBarState";
    /**
     * The initial true is replaced in the constructor by the manifest default.
     */
    private boolean barVisible = true;
    private boolean changeThemeOnLock;
    /**
     * Current theme. pushState compares it with defaultBarThemeInfo to decide whether a theme
     * message is needed when not forced.
     */
    private ThemeInfo barThemeInfo;
    private ThemeInfo defaultBarThemeInfo;
    private LinkedHashMap<String, ButtonInfo> buttons = new LinkedHashMap<String, ButtonInfo>();
    private ButtonsLockState buttonsLockState = ButtonsLockState.BUTTONS_LOCK_NONE;
    /**
     * Boxed on purpose: null means toasts were never set, and pushState then leaves out the code
     * 404 message.
     */
    private Boolean toastsEnabled;
    private String packageName;
    private DefaultValues defaultValues;

    /**
     * Defaults come from manifest meta-data through DefaultValues. changeThemeOnLock decides
     * whether a lock swaps the visible theme for the translucent one.
     */
    public CommonCommandBarState(Context context, boolean changeThemeOnLock, String packageName) {
        this.packageName = packageName;
        defaultValues = new DefaultValues(context);
        barVisible = defaultValues.isVisibile();

        defaultBarThemeInfo = new ThemeInfo.ThemeInfoBuilder(defaultValues.getTheme()).build();
        barThemeInfo = defaultBarThemeInfo;
        this.changeThemeOnLock = changeThemeOnLock;
    }

    public void setBarVisibility(Messenger carrier, boolean visibiltiy) {
        barVisible = visibiltiy;
        sendBooleanMessage(carrier, 202, visibiltiy);
    }

    public boolean isVisible() {
        return barVisible;
    }

    /**
     * The theme is always stored but is only sent while unlocked or when changeThemeOnLock is
     * false. While locked with the swap on, the translucent theme stays shown, and the stored
     * theme is sent by the forced pushState once the lock is cleared.
     */
    public void setTheme(Messenger carrier, ThemeInfo theme) {
        barThemeInfo = theme;
        if (buttonsLockState.equals(ButtonsLockState.BUTTONS_LOCK_NONE)
                || !changeThemeOnLock) {
            sendThemeMessage(carrier, theme);
        }
    }

    /**
     * Accepts only standard ids. A repeated add is ignored rather than merged, so it cannot reset
     * fields set since the first add.
     */
    public void addButton(Messenger carrier, String buttonId) {
        if (!ButtonValues.standartButtons.contains(buttonId)) {
            Log.e(TAG, "Failed to add non-standart button, use addCustomButton(ButtonInfo buttonInfo)");
            return;
        }
        if (buttons.containsKey(buttonId)) {
            Log.w(TAG, "No need to add standart button again");
            return;
        }
        addButton(carrier, new ButtonInfo.ButtonInfoBuilder(buttonId)
                .build());
    }

    /**
     * A global button whose visibility is unset gets visible=true merged in before storing.
     * Example: a global id built with no withVisible call is stored and announced as visible.
     */
    public void addButton(Messenger carrier, ButtonInfo buttonInfo) {
        if (ButtonValues.globalButtons.contains(buttonInfo.getButtonId()) &&
                buttonInfo.getVisible() == null) {
            buttonInfo.merge(new ButtonInfo.ButtonInfoBuilder(buttonInfo.getButtonId())
                    .withVisible(true)
                    .build());
        }
        changeButton(carrier, buttonInfo, 301);
    }

    /**
     * Shared path for adds and partial updates. For a known id, the partial info is merged into
     * the stored one and the full merged info is sent with the caller's request code. For an
     * unknown id, code 301 stores any id, other codes store only standard ids, and anything else
     * is logged and dropped. Example: setButtonText on a standard id not yet added stores a button
     * with only its text set and sends it as 301.
     */
    private void changeButton(Messenger carrier, ButtonInfo buttonInfo, int request) {
        if (buttons.containsKey(buttonInfo.getButtonId())) {
            ButtonInfo existing = buttons.get(buttonInfo.getButtonId());
            existing.merge(buttonInfo);
            buttonInfo = existing;
        } else {
            if (request == 301) {
                buttons.put(buttonInfo.getButtonId(), buttonInfo);
            } else if (ButtonValues.standartButtons.contains(buttonInfo.getButtonId())) {
                buttons.put(buttonInfo.getButtonId(), buttonInfo);
            } else {
                Log.e(TAG, "Can not change non-statndart button '" + buttonInfo.getButtonId() +
                        "' that was not added");
                return;
            }
            // A newly stored button is always announced as an addition
            request = 301;
        }
        // The message carries the current lock state and packageName. A null message from
        // createButtonMessage is skipped by sendButtonMessage.
        sendButtonMessage(carrier, buttonInfo.createButtonMessage(packageName, request, buttonsLockState));
    }

    /**
     * Each setter below builds a ButtonInfo with a single field set and relies on changeButton's
     * merge to keep the other fields.
     */
    public void setButtonVisibility(Messenger carrier, String buttonId, boolean visibility) {
        changeButton(carrier, new ButtonInfo.ButtonInfoBuilder(buttonId)
                .withVisible(visibility)
                .build(), 303);
    }

    public void setButtonEnabled(Messenger carrier, String buttonId, boolean enabled) {
        changeButton(carrier, new ButtonInfo.ButtonInfoBuilder(buttonId)
                .withEnabled(enabled)
                .build(), 304);
    }

    public void setButtonText(Messenger carrier, String buttonId, String text) {
        changeButton(carrier, new ButtonInfo.ButtonInfoBuilder(buttonId)
                .withText(text)
                .build(), 305);
    }

    public void setButtonState(Messenger carrier, String buttonId, ButtonState state) {
        changeButton(carrier, new ButtonInfo.ButtonInfoBuilder(buttonId)
                .withState(state)
                .build(), 306);
    }

    public void setButtonImage(Messenger carrier, String buttonId, int imageResId) {
        changeButton(carrier, new ButtonInfo.ButtonInfoBuilder(buttonId)
                .withImage(imageResId)
                .build(), 307);
    }

    public void setButtonRemoteViews(Messenger carrier, String buttonId,
                                            RemoteViews remoteViews) {
        changeButton(carrier, new ButtonInfo.ButtonInfoBuilder(buttonId)
                .withRemoteViews(remoteViews)
                .build(), 308);
    }

    /**
     * Acts only on a real change. The forced pushState resends everything, so the receiver
     * reapplies the lock together with the matching theme and button messages.
     */
    public void setButtonsLockState(Messenger carrier, ButtonsLockState lock) {
        if (buttonsLockState != lock) {
            buttonsLockState = lock;
            pushState(carrier, true);
        }
    }

    public void setPenToastsEnabled(Messenger carrier, boolean isEnabled) {
        toastsEnabled = isEnabled;
        sendBooleanMessage(carrier, 404, isEnabled);
    }

    /**
     * An unknown id reads as hidden, while a stored button with unset visibility reads as visible.
     */
    public boolean getButtonVisibility(String buttonId) {
        ButtonInfo buttonInfo = buttons.get(buttonId);
        if (buttonInfo != null) {
            return buttonInfo.getVisible() != null ? buttonInfo.getVisible() : true;
        }
        return false;
    }

    /**
     * Same defaults as visibility: unknown means false, and stored but unset means true.
     */
    public boolean getButtonEnabled(String buttonId) {
        ButtonInfo buttonInfo = buttons.get(buttonId);
        if (buttonInfo != null) {
            return buttonInfo.getEnabled() != null ? buttonInfo.getEnabled() : true;
        }
        return false;
    }
    /**
     * Both an unknown id and an unset state give BUTTON_STATE_NORMAL.
     */
    public ButtonState getButtonState(String buttonId) {
        ButtonInfo buttonInfo = buttons.get(buttonId);
        if (buttonInfo != null && buttonInfo.getState() != null) {
            return buttonInfo.getState();
        }
        return ButtonState.BUTTON_STATE_NORMAL;
    }

    public ButtonsLockState getButtonsLockState() {
        return buttonsLockState;
    }

    /**
     * Builds the batch in a fixed order: the lock message first, then visibility, theme,
     * non-global buttons as 301 adds, and toasts. The lock message is always added, so the batch
     * is never empty. Global buttons are left out here and go through pushGlobalButtonsState.
     */
    public void pushState(Messenger carrier, boolean force) {
        ArrayList<Message> messages = new ArrayList<>();
        messages.add(createLockMessage(buttonsLockState));
        // Unless forced, visibility is sent only when it differs from the manifest default.
        // Example: default true with barVisible false is sent, but true with true is skipped.
        if (barVisible != defaultValues.isVisibile() || force) {
            messages.add(createBooleanMessage(202, barVisible));
        }
        // Only BUTTONS_LOCK_NONE counts as unlocked, so every other lock value triggers the theme
        // swap.
        boolean isLocked = !buttonsLockState.equals(ButtonsLockState.BUTTONS_LOCK_NONE);

        // Sending theme states
        if (!defaultBarThemeInfo.equals(barThemeInfo) || force
                || (isLocked && changeThemeOnLock)) {
            // The translucent theme only replaces what is sent. barThemeInfo is left unchanged, so
            // unlocking restores it.
            ThemeInfo newState = barThemeInfo;
            if (isLocked && changeThemeOnLock) {
                newState = new ThemeInfo.ThemeInfoBuilder("CCBThemeTranslucent").build();
            }
            messages.add(newState.createThemeMessage());
        }
        // Iterates in insertion order, so buttons are replayed in the order they were first added.
        for (ButtonInfo buttonInfo : buttons.values()) {
            if (!ButtonValues.globalButtons.contains(buttonInfo.getButtonId())) {
                messages.add(buttonInfo.createButtonMessage(packageName,
                        301,
                        buttonsLockState));
            }
        }
        if (toastsEnabled != null) {
            messages.add(createBooleanMessage(404, toastsEnabled));
        }
        sendMessages(carrier, messages);
    }

    /**
     * May produce an empty list when no global buttons are stored, in which case sendMessages
     * sends nothing.
     */
    public void pushGlobalButtonsState(Messenger carrier) {
        ArrayList<Message> messages = new ArrayList<>();
        for (ButtonInfo buttonInfo : buttons.values()) {
            if (ButtonValues.globalButtons.contains(buttonInfo.getButtonId())) {
                messages.add(buttonInfo.createButtonMessage(packageName,
                        301,
                        buttonsLockState));
            }
        }
        sendMessages(carrier, messages);
    }

    private Message createBooleanMessage(int code, boolean value) {
        Message message = Message.obtain();
        message.what = code;
        // The boolean travels in arg1 as 1 or 0.
        message.arg1 = value ? 1 : 0;
        return message;
    }

    private Message createLockMessage(ButtonsLockState lockState) {
        Message lockMessage = Message.obtain();
        lockMessage.what = 350;
        Bundle extras = new Bundle();
        // The lock travels by enum constant name, so the receiver must resolve the same
        // ButtonsLockState names.
        extras.putString("command_bar_buttons_lock", lockState.name());
        lockMessage.setData(extras);
        return lockMessage;
    }

    private void sendBooleanMessage(Messenger carrier, int code, boolean value) {
        if (carrier != null) {
            Message message = createBooleanMessage(code, value);
            try {
                carrier.send(message);
            } catch (RemoteException e) {
                Log.e(TAG, "failed to send boolean message " + code + " with value value" + value);
            }
        }
    }

    private void sendThemeMessage(Messenger carrier, ThemeInfo themeInfo) {
        if (carrier != null) {
            try {
                carrier.send(themeInfo.createThemeMessage());
            } catch (RemoteException e) {
                Log.e(TAG, "failed to send theme message");
            }
        }
    }

    private void sendButtonMessage(Messenger carrier,
                                          Message addButtonMessage) {
        if (addButtonMessage != null && carrier != null) {
            try {
                carrier.send(addButtonMessage);
            } catch (RemoteException e) {
                Log.e(TAG, "failed to send add button message");
            }
        }
    }

    private void sendMessages(Messenger carrier, ArrayList<Message> messages) {
        // Sends nothing for a null carrier or an empty list. Otherwise the whole list is wrapped
        // under "messages" in one code 201 message.
        if (carrier != null && !messages.isEmpty()) {
            try {
                Message registerMessage = Message.obtain();
                registerMessage.what = 201;
                Bundle extras = new Bundle();
                extras.putParcelableArrayList("messages", messages);
                registerMessage.setData(extras);
                carrier.send(registerMessage);
            } catch (RemoteException e) {
                Log.e(TAG, "failed to send setup messages");
            }
        }
    }
}
