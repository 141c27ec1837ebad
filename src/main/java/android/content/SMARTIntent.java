package android.content;

/**
 * Definition of ACTION and EXTRA for Intents
 */
public abstract class SMARTIntent {

    /**
     * Action strings are matched literally by senders and receivers, so renaming a value breaks
     * delivery to any party using the old string.
     */
    public static final String ACTION_TOOL_PEN_DOWN         = "com.norletor.tool.tool.DOWN";
    public static final String ACTION_TOOL_PEN_UP           = "com.norletor.tool.tool.UP";
    public static final String ACTION_HW_CONFIG_COMPLETED   = "com.norletor.intent.HW_CONFIG_COMPLETED";
    /**
     * Key under which a boolean accompanies ACTION_HW_CONFIG_COMPLETED.
     */
    public static final String EXTRA_HW_CONFIG_COMPLETED    = "hwConfigCompleted";
    /**
     * @hide
     */
    public static final String ACTION_AUTO_SIGN_OUT_TRIGGER = "com.norletor.smartsignin.ACTION_AUTO_SIGN_OUT_TRIGGER";
    /**
     * @hide
     */
    public static final String ACTION_ENABLE_NOTIFICATIONS_FOR_APP = "com.norletor.smartnotificationui.ENABLE_NOTIFICATIONS_FOR_APP";
    public static final String ACTION_NEW_CHANGES_ENABLE    = "com.norletor.newchanges.ACTION_NEW_CHANGES_ENABLE";
    public static final String EXTRA_NEW_CHANGES_ENABLED    = "extraNewChangesEnabled";
    /**
     * Extra keys are plain strings shared with the receiving side. A key that differs by even one
     * character is read as absent.
     */
    public static final String EXTRA_APPLICATION            = "package_name";
    public static final String EXTRA_NOTIFICATIONS_ENABLED  = "notifications_enabled";
    /**
     * This key sits in the systemui namespace, not the com.norletor one, so it must match what
     * that receiver reads.
     */
    public static final String EXTRA_SHOW_PICKER            = "com.android.systemui.channels.SHOW_PICKER";
    public static final String ACTION_TOUCH_AVAILABILITY    = "com.norletor.intent.TOUCH_AVAILABILITY";
    public static final String ACTION_TOUCH_STATUS          = "com.norletor.intent.TOUCH_STATUS";
    public static final String ACTION_SMART_CALIBRATION_SETUP = "com.norletor.intent.ACTION_SMART_CALIBRATION_SETUP";
    public static final String EXTRA_FACTORY_RESET_COMPLETED  = "factoryResetCompleted";
    public static final String EXTRA_PREVIOUS_VERSION       = "previousVersion";
    public static final String ACTION_BOOT_UPDATES_COMPLETED = "com.norletor.intent.BOOT_UPDATES_COMPLETED";

    /**
     * Extra for the pill button.
     * @hide
     */
    public static final    String EXTRA_PILL_BUTTON = "PILL_BUTTON_EXTRA";

    /**
     * Paired with ACTION_AOSP_UPDATE_FAILED; a listener that needs both outcomes must register for
     * both actions.
     */
    public static final String ACTION_AOSP_UPDATE_COMPLETED = "com.norletor.intent.INSTALL_UPDATE_COMPLETED";
    /** Broadcast sent after update failed
     */
    public static final String ACTION_AOSP_UPDATE_FAILED    = "com.norletor.intent.INSTALL_UPDATE_FAILED";

    /**
     * /brief Key for the welcome screens activity mode
     * @hide
     */
    public static final String EXTRA_WELCOME_SCREENS_MODE                           = "welcomeScreensMode";
    /**
     * /brief Value for notification center activity mode
     * @hide
     */
    public static final String EXTRA_WELCOME_SCREENS_MODE_NOTIFICATION_CENTER       = "notificationCenterMode";
    /**
     * /brief Value for oobe activity mode
     * @hide
     */
    public static final String EXTRA_WELCOME_SCREENS_MODE_OOBE                      = "oobeMode";
    /**
     * /brief Value for screen share activity mode
     * @hide
     */
    public static final String EXTRA_WELCOME_SCREENS_MODE_SCREENSHARE               = "screenshareMode";
    /**
     * /brief Value for sign in activity mode
     * @hide
     */
    public static final String EXTRA_WELCOME_SCREENS_MODE_SIGN_IN                  = "signInMode";

}
