/*
 * Constants shared with the command bar service: int codes travel in Message.what and the strings
 * are keys for the data Bundle, as CommonCommandBarManagerHandler reads them. Codes are grouped by
 * hundreds, 1xx for registration and hold, 2xx for bar setup and state, 3xx for buttons and 4xx
 * for tools, touch and finger ink. The other end must use the same numbers and keys, so changing a
 * value breaks the exchange.
 */
package com.norletor.commoncommandbar.ipc;

public class IPCValues {

    public static final String  SYSTEM_SETTING_FINGER_INK           = "com.smart.fingerInking";
    /**
     * handleMessage switches on these codes, so each must stay distinct; REGISTER and
     * REGISTER_PERSISTENT hand the message's replyTo Messenger to the matching listener.
     */
    public static final int CCB_MESSAGE_REGISTER = 100;
    public static final int CCB_MESSAGE_UNREGISTER = 101;
    public static final int CCB_MESSAGE_UNREGISTER_OVERLAY = 106;
    public static final int CCB_MESSAGE_HOLD = 107;
    public static final int CCB_MESSAGE_REGISTER_PERSISTENT = 120;

    public static final int CCB_MESSAGE_SETUP = 201;
    public static final int CCB_MESSAGE_SET_VISIBILITY = 202;
    public static final int CCB_MESSAGE_SET_THEME = 203;
    /**
     * CHANGE carries visibility and width, and PACKAGE_CHANGE the active package name, under the
     * keys below.
     */
    public static final int CCB_MESSAGE_CHANGE = 204;
    public static final int CCB_MESSAGE_PACKAGE_CHANGE = 205;
    public static final int CCB_MESSAGE_ADD_BUTTON = 301;
    public static final int CCB_MESSAGE_BUTTON_CHANGE = 302;
    public static final int CCB_MESSAGE_BUTTON_SET_VISIBLE = 303;
    public static final int CCB_MESSAGE_BUTTON_SET_ENABLED = 304;
    public static final int CCB_MESSAGE_BUTTON_SET_TEXT = 305;
    public static final int CCB_MESSAGE_BUTTON_SET_STATE = 306;
    public static final int CCB_MESSAGE_BUTTON_SET_IMAGE = 307;
    public static final int CCB_MESSAGE_BUTTON_SET_REMOTE_VIEWS = 308;
    public static final int CCB_MESSAGE_BUTTONS_LOCK = 350;
    /**
     * Delivered only to the persistent buttons listener, with no parameters.
     */
    public static final int CCB_MESSAGE_BUTTONS_UNLOCKED = 351;
    /**
     * The handler has cases for 405 to 408; 403 and 404 are numerically lower but listed after.
     */
    public static final int CCB_MESSAGE_TOOL_INIT = 405;
    public static final int CCB_MESSAGE_TOOL_CHANGE = 406;
    public static final int CCB_MESSAGE_TOOL_RESET = 407;
    public static final int CCB_MESSAGE_FINGER_INK_ENABLED = 408;
    /**
     * Differs from CCB_MESSAGE_FINGER_INK_ENABLED by one letter and one number; the manager
     * handler has a case only for 408.
     */
    public static final int CCB_MESSAGE_FINGER_INK_ENABLE = 409;
    public static final int CCB_MESSAGE_SEND_TOUCH = 403;
    public static final int CCB_MESSAGE_SET_PEN_TOASTS_ENABLED = 404;

    public static final String BETA_FEATURE_FINGER_INK = "notebook_finger_inking";

    public static final String CCB_SERVICE_NAME = "com.norletor.smartsystemui.SmartSystemUIService";

    public static final String CCB_COMPONENT_NAME = "com.norletor.smartsystemui";

    public static final String CCB_MSG_PARAMETER_VISIBILITY = "command_bar_visible";

    /**
     * Read with getFloat, so it must be stored as a float; a missing key gives 0.0f.
     */
    public static final String CCB_MSG_PARAMETER_WIDTH = "command_bar_width";

    public static final String CCB_MSG_PARAMETER_TOOL_ID = "tool_id";

    public static final String CCB_MSG_PARAMETER_TOUCH_EVENT = "touch_event";

    public static final String CCB_MSG_PARAMETER_LOCK = "command_bar_buttons_lock";

    /**
     * Read with getInt in the TOOL_INIT case, so it must be stored as an int; a missing key gives
     * 0.
     */
    public static final String CCB_MSG_PARAMETER_DEFAULT_THICKNESS = "pen_default_thickness";

    public static final String CCB_MSG_PARAMETER_TOOL_EVENTS = "tool_events";

    /**
     * Holds one parcelable ToolEvent for TOOL_CHANGE, unlike the plural tool_events key.
     */
    public static final String CCB_MSG_PARAMETER_TOOL_EVENT = "tool_event";

    public static final String CCB_MSG_PARAMETER_FINGER_INK_ENABLED = "finger_ink_enabled";

    public static final String CCB_MSG_PARAMETER_MESSAGES = "messages";

    public static final String CCB_INTENT_PARAMETER_MESSENGER = "command_bar_messenger";

    /**
     * Despite its intent prefix, the handler reads this key from the message bundle for
     * PACKAGE_CHANGE.
     */
    public static final String CCB_INTENT_PARAMETER_PACKAGE = "command_bar_package";

    public static final String CCB_INTENT_PARAMETER_THEME = "command_bar_theme";
    public static final String CCB_INTENT_PARAMETER_CONTEXT_HASH = "command_bar_context_hash";

    public static final String CCB_INTENT_PARAMETER_UNREGISTER = "command_bar_unregister";

    public static final String CCB_INTENT_PARAMETER_PERSISTENT_UNREGISTER = "command_bar_persistent_uregister";

    public static final String CCB_INTENT_PARAMETER_OVERLAY = "command_bar_overlay";

    public static final String CCB_INTENT_PARAMETER_BEHAVIOR = "command_bar_behavior";

    public static final String CCB_INTENT_PARAMETER_PERSISTENT_PEN_LISTENER = "command_bar_persistent_pen_listener";

    public static final String CCB_INTENT_PARAMETER_PERSISTENT_STATE_LISTENER = "command_bar_persistent_state_listener";

    public static final String CCB_INTENT_PARAMETER_PERSISTENT_BUTTONS_LISTENER = "command_bar_persistent_buttons_listener";

    public static final String CCB_INTENT_PARAMETER_PERSISTENT_PACKAGE_LISTENER = "command_bar_persistent_package_listener";

    public static final String CCB_INTENT_PARAMETER_HAS_PEN_LISTENER = "command_bar_has_pen_listener";

    public enum BehaviorManifestValues {SHIFT, OVERLAY, HIDE};
}
