/*
 * Implements the client side of the command bar by pairing a ClientIPC, which handles
 * registration, touch forwarding and finger inking, with a CommonCommandBarState, which keeps bar,
 * theme, lock and button settings. Each setter asks ClientIPC for a messenger and hands it to the
 * state object with the new value. Getters for visibility, enabled and button state read only the
 * state object. ClientIPC calls back through IStateSender so the stored state can be pushed to a
 * messenger it supplies. The constructors run init first, because most other methods dereference
 * the two objects it creates.
 */
package com.norletor.commoncommandbar;

import android.content.Context;
import android.os.Messenger;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RemoteViews;

import com.norletor.commoncommandbar.buttons.ButtonInfo;
import com.norletor.commoncommandbar.buttons.enums.ButtonState;
import com.norletor.commoncommandbar.buttons.enums.ButtonsLockState;
import com.norletor.commoncommandbar.ipc.ClientIPC;
import com.norletor.commoncommandbar.persistence.CommonCommandBarState;
import com.norletor.commoncommandbar.themes.ThemeInfo;
import com.norletor.commoncommandbar.themes.ThemeValues;

/**
 * Also serves as the IStateSender handed to its own ClientIPC, so ClientIPC's requests to push
 * state come back into this object.
 */
public class CommonCommandBarManager implements ICommonCommandBar, ClientIPC.IStateSender {
    private static final String TAG = "CommonCommandBarManager";
    private ClientIPC clientIPC;
    private CommonCommandBarState commonCommandBarState;
    /**
     * Touch event kept by prepareCacheForTouchEvent until pushState replays it in overlay mode;
     * null means nothing is pending.
     */
    private MotionEvent cachedTouchEvent = null;
    /**
     * View that received touchListener during registration, kept so unregister can detach it;
     * stays null if no view was passed.
     */
    private View touchInterceptView = null;
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override // android.view.View.OnTouchListener
        public boolean onTouch(View v, MotionEvent event) {
            // Only ACTION_DOWN (masked action 0) is reported to ClientIPC and forwarded; returning
            // false in both branches leaves every event unconsumed, so the view still handles it
            // as usual.
            if (event.getActionMasked() == 0) {
                CommonCommandBarManager.this.clientIPC.onTouch(event);
                CommonCommandBarManager.this.sendTouchEvent(event);
                return false;
            }
            return false;
        }
    };

    /**
     * Same as the two-argument constructor with useSecondTheme set to true.
     */
    public CommonCommandBarManager(Context applicationContext) {
        init(applicationContext, true);
    }

    public CommonCommandBarManager(Context applicationContext, boolean useSecondTheme) {
        init(applicationContext, useSecondTheme);
    }

    /**
     * clientIPC must be built first because the state constructor takes the package name that
     * clientIPC reports for the context. An override must still set both fields, since other
     * methods use them without null checks.
     */
    protected void init(Context applicationContext, boolean useSecondTheme) {
        this.clientIPC = new ClientIPC(applicationContext, this);
        this.commonCommandBarState = new CommonCommandBarState(applicationContext, useSecondTheme, this.clientIPC.getPackageName(applicationContext));
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    public void register(Context context, ICommonCommandBarListener ccbListener) {
        // Short form with no pen picker and no intercept view, so no touch listener is attached.
        register(context, ccbListener, null, null);
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    public void register(Context context, ICommonCommandBarListener ccbListener, IPenPickerListener pickerListener, View touchInterceptView) {
        Log.d(TAG, "register");
        // The false flag marks a regular registration; registerOverlay passes true to the same
        // call.
        this.clientIPC.registerRegular(context, false, ccbListener, pickerListener);
        onPostRegister(touchInterceptView);
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    public void registerOverlay(Context context, ICommonCommandBarListener ccbListener, IPenPickerListener pickerListener, View touchInterceptView) {
        Log.d(TAG, "register overlay");
        this.clientIPC.registerRegular(context, true, ccbListener, pickerListener);
        onPostRegister(touchInterceptView);
    }

    /**
     * A null view leaves any previously stored intercept view and its listener untouched.
     */
    private void onPostRegister(View touchInterceptView) {
        if (touchInterceptView != null) {
            this.touchInterceptView = touchInterceptView;
            touchInterceptView.setOnTouchListener(this.touchListener);
        }
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    public void registerPersistent(Context context, ICommonCommandBarStateListener stateListener) {
        Log.d(TAG, "register state persistent listener");
        this.clientIPC.registerPersistent(context, stateListener);
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    public void registerPersistent(Context context, IPenPickerListener penPickerListener) {
        Log.d(TAG, "register pens persistent listener");
        this.clientIPC.registerPersistent(context, penPickerListener);
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    public void registerPersistent(Context context, ICommonCommandBarListener ccbListener) {
        Log.d(TAG, "register buttons persistent listener");
        this.clientIPC.registerPersistent(context, ccbListener);
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    public void registerPersistent(Context context, ICommonCommandBarPackageListener pkgListener) {
        Log.d(TAG, "register package persistent listener");
        this.clientIPC.registerPersistent(context, pkgListener);
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    @Deprecated
    public void registerPersistentListeners(Context context, ICommonCommandBarStateListener stateListener, IPenPickerListener penPickerListener) {
        Log.w(TAG, "register persistent listeners - this method was deprecated");
        // Null listeners are skipped, so a caller may pass just one of the two.
        if (stateListener != null) {
            registerPersistent(context, stateListener);
        }
        if (penPickerListener != null) {
            registerPersistent(context, penPickerListener);
        }
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    public void unregister() {
        Log.d(TAG, "unregister");
        this.clientIPC.unregister();
        // Detaches the touch listener only if a view was stored, then drops the reference so a
        // second unregister leaves the view alone.
        View view = this.touchInterceptView;
        if (view != null) {
            view.setOnTouchListener(null);
            this.touchInterceptView = null;
        }
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    public void unregisterOverlay() {
        Log.d(TAG, "unregister overlay");
        this.clientIPC.unregister();
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    public void unregisterPersistentListeners(Context context) {
        this.clientIPC.unregisterPersistentListeners(context);
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    public void setBarVisibility(boolean visible) {
        // Bar-wide settings such as visibility, theme, lock and pen toasts use the service
        // messenger rather than a per-button one.
        this.commonCommandBarState.setBarVisibility(this.clientIPC.getServiceMessenger(), visible);
    }

    public boolean isVisible() {
        return this.commonCommandBarState.isVisible();
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    public void setTheme(String themeId) {
        Log.d(TAG, "Set theme with id");
        // Only ids listed in ThemeValues.standartThemes are turned into a ThemeInfo; any other id
        // is logged and the current theme is left as it is.
        if (ThemeValues.standartThemes.contains(themeId)) {
            this.commonCommandBarState.setTheme(this.clientIPC.getServiceMessenger(), new ThemeInfo.ThemeInfoBuilder(themeId).build());
        } else {
            Log.e(TAG, "Standard theme not found: " + themeId);
        }
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    public void setTheme(ThemeInfo themeInfo) {
        Log.d(TAG, "Set theme with info");
        this.commonCommandBarState.setTheme(this.clientIPC.getServiceMessenger(), themeInfo);
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    public void setButtonsLock(ButtonsLockState lockState) {
        Log.d(TAG, "Set buttons lock state: " + lockState);
        this.commonCommandBarState.setButtonsLockState(this.clientIPC.getServiceMessenger(), lockState);
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    public void addButton(String buttonId) {
        Log.d(TAG, "addButton with id");
        // Every button change sends through the messenger ClientIPC returns for that button id, so
        // changes to different buttons can travel by different routes.
        this.commonCommandBarState.addButton(this.clientIPC.getMessengerForButton(buttonId), buttonId);
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    public void addButton(ButtonInfo buttonInfo) {
        Log.d(TAG, "addButton with info");
        this.commonCommandBarState.addButton(this.clientIPC.getMessengerForButton(buttonInfo.getButtonId()), buttonInfo);
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    public void setButtonVisibility(String buttonId, boolean visibility) {
        Log.d(TAG, "Change button visibility");
        this.commonCommandBarState.setButtonVisibility(this.clientIPC.getMessengerForButton(buttonId), buttonId, visibility);
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    public void setButtonEnabled(String buttonId, boolean enabled) {
        Log.d(TAG, "Change button enabled");
        this.commonCommandBarState.setButtonEnabled(this.clientIPC.getMessengerForButton(buttonId), buttonId, enabled);
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    public void setButtonText(String buttonId, String text) {
        Log.d(TAG, "Change button text");
        this.commonCommandBarState.setButtonText(this.clientIPC.getMessengerForButton(buttonId), buttonId, text);
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    public void setButtonState(String buttonId, ButtonState state) {
        Log.d(TAG, "Change button state");
        this.commonCommandBarState.setButtonState(this.clientIPC.getMessengerForButton(buttonId), buttonId, state);
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    public void setButtonImage(String buttonId, int imageResourceId) {
        Log.d(TAG, "Change button image");
        this.commonCommandBarState.setButtonImage(this.clientIPC.getMessengerForButton(buttonId), buttonId, imageResourceId);
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    public void setButtonRemoteViews(String buttonId, RemoteViews views) {
        Log.d(TAG, "Change button remote views");
        this.commonCommandBarState.setButtonRemoteViews(this.clientIPC.getMessengerForButton(buttonId), buttonId, views);
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    public void setPenToastsEnabled(boolean isEnabled) {
        Log.d(TAG, "Change pen toasts enabled");
        this.commonCommandBarState.setPenToastsEnabled(this.clientIPC.getServiceMessenger(), isEnabled);
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    public boolean getButtonVisibility(String buttonId) {
        // Button getters read the locally stored state and send no message.
        return this.commonCommandBarState.getButtonVisibility(buttonId);
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    public boolean getButtonEnabled(String buttonId) {
        return this.commonCommandBarState.getButtonEnabled(buttonId);
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    public ButtonState getButtonState(String buttonId) {
        return this.commonCommandBarState.getButtonState(buttonId);
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    public void prepareCacheForTouchEvent(MotionEvent event) {
        // Any event, null included, replaces the cache; a null event therefore cancels a pending
        // replay. Only ACTION_DOWN is also reported to ClientIPC at once.
        this.cachedTouchEvent = event;
        if (event != null && event.getActionMasked() == 0) {
            this.clientIPC.onTouch(event);
        }
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    public boolean getFingerInkingEnabled() {
        return this.clientIPC.isFingerInkEnabled();
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    public void setFingerInkingEnabled(boolean enabled) {
        this.clientIPC.setFingerInkingEnabled(enabled);
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    public void sendTouchEvent(MotionEvent event) {
        Log.d(TAG, "send TouchEvent " + event);
        this.clientIPC.sendTouchEvent(event);
    }

    @Override // com.norletor.commoncommandbar.ICommonCommandBar
    public boolean isOverlay() {
        return this.clientIPC.isOverlay();
    }

    @Override // com.norletor.commoncommandbar.ipc.ClientIPC.IStateSender
    public void pushState(Messenger messenger) {
        // The state is pushed with the flag set to true on every call here; pushGlobalButtonsState
        // is the separate route for global button state.
        this.commonCommandBarState.pushState(messenger, true);
        // The cached event is replayed only for overlay clients and then cleared, so a later
        // pushState does not send it again; for a regular client it stays cached.
        if (isOverlay() && this.cachedTouchEvent != null) {
            sendTouchEvent(this.cachedTouchEvent);
            this.cachedTouchEvent = null;
        }
    }

    @Override // com.norletor.commoncommandbar.ipc.ClientIPC.IStateSender
    public void pushGlobalButtonsState(Messenger messenger) {
        this.commonCommandBarState.pushGlobalButtonsState(messenger);
    }
}
