/*
 * Declares the command bar client API: registering regular, overlay and persistent listeners and
 * unregistering them, setting bar visibility, theme, lock and pen toasts, setting and reading
 * button properties by button id, toggling finger inking and forwarding touch events.
 * CommonCommandBarManager is its implementation.
 */
package com.norletor.commoncommandbar;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RemoteViews;

import com.norletor.commoncommandbar.buttons.ButtonInfo;
import com.norletor.commoncommandbar.buttons.enums.ButtonState;
import com.norletor.commoncommandbar.buttons.enums.ButtonsLockState;
import com.norletor.commoncommandbar.themes.ThemeInfo;

public interface ICommonCommandBar {
    void addButton(ButtonInfo buttonInfo);

    void addButton(String buttonId);

    boolean getButtonEnabled(String buttonId);

    ButtonState getButtonState(String buttonId);

    boolean getButtonVisibility(String buttonId);

    boolean getFingerInkingEnabled();

    boolean isOverlay();

    /**
     * Stores the event for a later replay when state is pushed; the implementation also reports an
     * ACTION_DOWN event right away.
     */
    void prepareCacheForTouchEvent(MotionEvent motionEvent);

    void register(Context context, ICommonCommandBarListener iCommonCommandBarListener);

    /**
     * The listener, pen picker and view may be null; a non-null view gets a touch listener that
     * reports down events.
     */
    void register(Context context, ICommonCommandBarListener iCommonCommandBarListener, IPenPickerListener iPenPickerListener, View view);

    void registerOverlay(Context context, ICommonCommandBarListener iCommonCommandBarListener, IPenPickerListener iPenPickerListener, View view);

    void registerPersistent(Context context, ICommonCommandBarListener iCommonCommandBarListener);

    void registerPersistent(Context context, ICommonCommandBarPackageListener iCommonCommandBarPackageListener);

    void registerPersistent(Context context, ICommonCommandBarStateListener iCommonCommandBarStateListener);

    void registerPersistent(Context context, IPenPickerListener iPenPickerListener);

    /**
     * Kept for older callers; registers each non-null listener through the matching
     * registerPersistent overload.
     */
    @Deprecated
    void registerPersistentListeners(Context context, ICommonCommandBarStateListener iCommonCommandBarStateListener, IPenPickerListener iPenPickerListener);

    void sendTouchEvent(MotionEvent motionEvent);

    void setBarVisibility(boolean visible);

    void setButtonEnabled(String buttonId, boolean enabled);

    void setButtonImage(String buttonId, int imageResourceId);

    void setButtonRemoteViews(String buttonId, RemoteViews remoteViews);

    void setButtonState(String buttonId, ButtonState buttonState);

    void setButtonText(String buttonId, String text);

    void setButtonVisibility(String buttonId, boolean visibility);

    void setButtonsLock(ButtonsLockState buttonsLockState);

    void setFingerInkingEnabled(boolean enabled);

    void setPenToastsEnabled(boolean isEnabled);

    void setTheme(ThemeInfo themeInfo);

    /**
     * Accepts only the ids of standard themes; use the ThemeInfo overload for a custom theme.
     */
    void setTheme(String themeId);

    /**
     * Also detaches the touch listener from the view passed at registration.
     */
    void unregister();

    void unregisterOverlay();

    void unregisterPersistentListeners(Context context);
}
