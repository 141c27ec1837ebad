/*
 * Routes incoming IPC Message objects by their what code to listeners, split between ones set per
 * registration through register and persistent ones set through the setup methods. Button changes
 * are sent by whether the button id is global, tool init, change and reset go to the pen picker
 * listener, and any code without a case here is passed to the base handler. Finger tool changes
 * are held in fingerInkCache while finger ink is off, and onTouch later hands those properties on
 * when a pen pointer touches. getToolID fills one static buffer, so concurrent calls would
 * overwrite each other's pointer data.
 */
package com.norletor.commoncommandbar.ipc;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import com.norletor.bindings.whiteboard.tools.PenProperties;
import com.norletor.boardtoolid.PointerProperties;
import com.norletor.boardtoolid.PreferredToolColorIndex;
import com.norletor.boardtoolid.ToolID;
import com.norletor.boardtoolid.ToolType;
import com.norletor.commoncommandbar.ICommonCommandBarListener;
import com.norletor.commoncommandbar.ICommonCommandBarPackageListener;
import com.norletor.commoncommandbar.ICommonCommandBarStateListener;
import com.norletor.commoncommandbar.IPenPickerListener;
import com.norletor.commoncommandbar.buttons.ButtonChangeEvent;
import com.norletor.commoncommandbar.buttons.ButtonValues;

import java.util.Map;

public class CommonCommandBarManagerHandler extends CommonCommandBarHandler {
    private static final String TAG = "CCBMngHandler";

    protected ICommonCommandBarListener commonCommandBarListener;
    /**
     * Buffer that getToolID fills on every call before reading tool type and color through
     * toolPointerProperties, which is built from it.
     */
    private static MotionEvent.PointerProperties pointerProperties = new MotionEvent.PointerProperties();
    private static PointerProperties toolPointerProperties = new PointerProperties(pointerProperties);

    private IPersistentCommonCommandBarListener persistentButtonsListener;
    private IMessengerListener persistentMsngrListener;
    private IPenPickerListener penPickerListener;
    /**
     * True when the pen listener came from setupPenPersistentListener; register and unregister
     * then leave penPickerListener alone.
     */
    private boolean penPickerPersistListener;
    private ICommonCommandBarStateListener persistentStateListener;
    private ICommonCommandBarPackageListener persistentPackageListener;
    /**
     * Changed only by CCB_MESSAGE_FINGER_INK_ENABLED and false until then, so finger tool changes
     * are cached rather than delivered by default.
     */
    private boolean fingerInkEnabled;
    /**
     * Pen properties from the latest finger tool change received while finger ink is off; cleared
     * by a finger tool reset, by onTouch after delivering it, or by unregister when the pen
     * listener is not persistent.
     */
    private PenProperties fingerInkCache;

    public void setupPenPersistentListener(IPenPickerListener listener) {
        // Passing null clears both the flag and the listener, so a later register can install a
        // regular pen listener again.
        penPickerPersistListener = listener != null;
        penPickerListener = listener;
    }

    public void setupStatePersistentListener(ICommonCommandBarStateListener listener) {
        persistentStateListener = listener;
    }

    public void setupButtonsPersistentListener(IPersistentCommonCommandBarListener listener, final IMessengerListener msngrListener) {
        persistentButtonsListener = listener;
        persistentMsngrListener = msngrListener;
    }

    public void setupPackagePersistentListener(ICommonCommandBarPackageListener listener) {
        persistentPackageListener = listener;
    }

    /**
     * Both checks read the same field, so a pen listener counts as either regular or persistent,
     * never both.
     */
    public boolean hasPenListener() {
        return !penPickerPersistListener && penPickerListener != null;
    }

    public boolean hasPenPersistentListener() {
        return penPickerPersistListener && penPickerListener != null;
    }

    public boolean hasStatePersistentListener() {
        return persistentStateListener != null;
    }

    public boolean hasButtonsPersistentListener() {
        return persistentButtonsListener != null;
    }

    public boolean hasPackagePersistentListener() {
        return persistentPackageListener != null;
    }

    public boolean isFingerInkEnabled() {
        return fingerInkEnabled;
    }

    public void register(final ICommonCommandBarListener listener, final IPenPickerListener penListener,
                         final IMessengerListener msngrListener) {
        super.register(msngrListener);

        // A null listener keeps the earlier command bar listener instead of clearing it.
        if (listener != null) {
            commonCommandBarListener = listener;
        }

        // A persistent pen listener takes priority, and the one passed here is then ignored.
        if (!hasPenPersistentListener()) {
            penPickerListener = penListener;
        }
    }

    public void unregister() {
        commonCommandBarListener = null;
        // Only a regular pen listener is dropped, along with its pending finger ink cache; a
        // persistent one keeps both.
        if (!hasPenPersistentListener()) {
            penPickerListener = null;
            fingerInkCache = null;
        }

        super.unregister();
    }

    @SuppressWarnings("deprecation")
    public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        ToolEvent toolEvent = null;
        int msgType = msg.what;
        Map symMap;
        switch (msgType) {
            case IPCValues.CCB_MESSAGE_REGISTER:
                if (msg.replyTo != null && messengerListener != null) {
                    messengerListener.onMessengerReceived(msg.replyTo);
                }
                break;
            case IPCValues.CCB_MESSAGE_HOLD:
                if (messengerListener != null) {
                    messengerListener.onHold();
                }
                break;
            case IPCValues.CCB_MESSAGE_BUTTON_CHANGE:
                ButtonChangeEvent event = ButtonChangeEvent.parseButtonChangeMessage(msg);
                // A message that cannot be parsed ends handling and does not reach the base
                // handler.
                if (event == null) return;
                boolean isPersistableBtn = ButtonValues.globalButtons.contains(event.getButtonId());
                boolean isEmptyBtn = "button_id_none".equals(event.getButtonId());

                // A button in ButtonValues.globalButtons goes only to the persistent listener, any
                // other only to the regular one, and "button_id_none" to both: for it
                // isPersistableBtn is false and isEmptyBtn true, so both conditions hold.
                if (isPersistableBtn || isEmptyBtn) {
                    if (persistentButtonsListener != null) {
                        Log.d(TAG, "persistent button event " + event.getButtonId());
                        persistentButtonsListener.onButtonStateChanged(event);
                    }
                }
                if ((!isPersistableBtn || isEmptyBtn) && commonCommandBarListener != null) {
                    Log.d(TAG, "regular button event " + event.getButtonId());
                    commonCommandBarListener.onButtonStateChanged(event);
                }
                break;
            case IPCValues.CCB_MESSAGE_REGISTER_PERSISTENT:
                if (msg.replyTo != null && persistentMsngrListener != null) {
                    persistentMsngrListener.onMessengerReceived(msg.replyTo);
                }
                break;
            case IPCValues.CCB_MESSAGE_CHANGE:
                if (persistentStateListener != null && bundle != null) {
                    // Missing keys read as false and 0.0f under Bundle defaults.
                    persistentStateListener.onCommonCommandBarStateChange(bundle.getBoolean(IPCValues.CCB_MSG_PARAMETER_VISIBILITY),
                            bundle.getFloat(IPCValues.CCB_MSG_PARAMETER_WIDTH));
                }
                break;
            case IPCValues.CCB_MESSAGE_PACKAGE_CHANGE:
                if (persistentPackageListener != null && bundle != null) {
                    persistentPackageListener.onActivePackageChanged(bundle.getString(IPCValues.CCB_INTENT_PARAMETER_PACKAGE));
                }
                break;
            case IPCValues.CCB_MESSAGE_BUTTONS_UNLOCKED:
                if (persistentButtonsListener != null) {
                    Log.d(TAG, "global buttons unlock event");
                    persistentButtonsListener.onGlobalButtonsUnlock();
                }
                break;
            case IPCValues.CCB_MESSAGE_TOOL_INIT:
                if (penPickerListener != null && bundle != null) {
                    symMap = ToolMapHelper.getToolsMap(bundle);
                    int defaultThickness = bundle.getInt(IPCValues.CCB_MSG_PARAMETER_DEFAULT_THICKNESS);

                    Log.d(TAG, "tools received " + symMap);
                    penPickerListener.onToolsInit(symMap, defaultThickness);
                }
                break;
            case IPCValues.CCB_MESSAGE_TOOL_CHANGE:
                if (penPickerListener != null && bundle != null) {
                    // The class loader must be set before getParcelable so ToolEvent can be
                    // unmarshalled; a failure is logged and leaves toolEvent null, which ends
                    // handling.
                    bundle.setClassLoader(ToolEvent.class.getClassLoader());
                    try {
                        toolEvent = bundle.getParcelable(IPCValues.CCB_MSG_PARAMETER_TOOL_EVENT);
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }

                    if (toolEvent == null) return;
                    Log.d(TAG, "tool change " + toolEvent);
                    // Finger changes reach the listener only while finger ink is on, otherwise
                    // their properties wait in the cache for onTouch; other changes pass only for
                    // Pen type tools, so any other type is dropped.
                    if (isToolFinger(toolEvent.getToolID())) {
                        if (fingerInkEnabled) {
                            penPickerListener.onToolChanged(toolEvent.getToolID(), toolEvent.getPenProperties());
                        } else {
                            fingerInkCache = toolEvent.getPenProperties();
                        }
                    } else {
                        if (isToolSupported(toolEvent.getToolID())) {
                            penPickerListener.onToolChanged(toolEvent.getToolID(), toolEvent.getPenProperties());
                        }
                    }
                }
                break;
            case IPCValues.CCB_MESSAGE_TOOL_RESET:
                if (penPickerListener != null && bundle != null) {
                    ToolID symbol = null;
                    bundle.setClassLoader(ToolID.class.getClassLoader());
                    try {
                        symbol = bundle.getParcelable(IPCValues.CCB_MSG_PARAMETER_TOOL_ID);
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }

                    if (symbol == null) return;
                    Log.d(TAG, "tool reset " + symbol);
                    // With finger ink off, a finger reset just empties the cache, so a later
                    // onTouch has nothing to apply.
                    if (isToolFinger(symbol)) {
                        if (fingerInkEnabled) {
                            penPickerListener.onToolReset(symbol);
                        } else {
                            fingerInkCache = null;
                        }
                    } else {
                        if (isToolSupported(symbol)) {
                            penPickerListener.onToolReset(symbol);
                        }
                    }
                }
                break;
            case IPCValues.CCB_MESSAGE_FINGER_INK_ENABLED:
                if (penPickerListener != null && bundle != null) {
                    // The flag changes only when a pen listener exists; without one the message is
                    // ignored and the old value stays.
                    fingerInkEnabled = bundle.getBoolean(IPCValues.CCB_MSG_PARAMETER_FINGER_INK_ENABLED);
                    Log.d(TAG, "finger tool enabled " + fingerInkEnabled);
                }
                break;
            default:
                super.handleMessage(msg);
        }
    }

    /**
     * Applies cached finger-ink properties once, under the touching pointer's own ToolID; if that
     * pointer is not Pen type the cache is kept. Example: a finger change is cached, a finger
     * touch does nothing, then a pen touch calls onToolChanged with the pen's id and the cached
     * properties and clears the cache.
     */
    public void onTouch(MotionEvent event) {
        if (!fingerInkEnabled && fingerInkCache != null && penPickerListener != null) {
            ToolID toolId = getToolID(event);
            if (isToolSupported(toolId)) {
                penPickerListener.onToolChanged(toolId, fingerInkCache);
                fingerInkCache = null;
            }
        }
    }

    private boolean isToolFinger(ToolID toolID) {
        return toolID.getToolType().equals(ToolType.Finger);
    }

    /**
     * Only Pen type counts as supported; every other ToolType returns false.
     */
    private boolean isToolSupported(ToolID toolID) {
        return toolID.getToolType().equals(ToolType.Pen);
    }

    /**
     * Gets ToolID from motion event which can be used to obtain tool capabilities.
     *
     * @param event Motion event from which to retrieve the ToolID.
     * @return ToolID which contains tool properties.
     */
    public static ToolID getToolID(MotionEvent event) {
        // Only pointer index 0 is read, so a multi-touch event reports the first pointer's tool.
        event.getPointerProperties(0, pointerProperties);
        ToolType toolType = toolPointerProperties.getExtendedToolType();
        PreferredToolColorIndex toolColorIndex = toolPointerProperties.getPreferredToolColorIndex();
        return new ToolID(toolType, toolColorIndex);
    }
}
