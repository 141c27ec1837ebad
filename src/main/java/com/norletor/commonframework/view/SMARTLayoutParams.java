package com.norletor.commonframework.view;

/**
 * SMARTLayoutParams
 * <p/>
 * Window types reserved for SMART system windows.
 */
public abstract class SMARTLayoutParams {

    /**
     * Window type: the widget overlay window.
     */
    public static final int TYPE_WIDGET_OVERLAY = 2100;


    /**
     * Window type: the freeze frame window.
     */
    public static final int TYPE_FREEZE_FRAME = 2101;


    /**
     * Window type: the acetate window.
     */
    public static final int TYPE_ACETATE = 2102;


    /**
     * Window type: the screen shade window.
     */
    public static final int TYPE_SCREEN_SHADE = 2103;


    /**
     * Window type: the global acetate window.
     */
    public static final int TYPE_GLOBAL_ACETATE = 2104;


    /**
     * Window type: the updater window.
     */
    public static final int TYPE_SMART_UPDATER = 2105;


    /**
     * Window type: priority toast.
     */
    public static final int TYPE_SMART_PRIORITY_TOAST = 2106;


    /**
     * Window type: priority toast for all users.
     */
    public static final int TYPE_SMART_PRIORITY_TOAST_ALL_USERS = 2107;

    /**
     * Window type: notification drawer.
     */
    public static final int TYPE_SMART_NOTIFICATION_DRAWER = 2108;

    /**
     * Window type: notification toast.
     */
    public static final int TYPE_SMART_NOTIFICATION_TOAST = 2109;

    /**
     * Window type: power interface.
     */
    public static final int TYPE_SMART_POWER_INTERFACE = 2110;


    /**
     * SMART window types occupy the inclusive range 2100 to 2119; the constants above use 2100 to
     * 2110.
     */
    public static final int TYPE_FIRST_SMART_SYSTEM_WINDOW = TYPE_WIDGET_OVERLAY;


    /**
     * Types 2111 to 2119 have no constant yet. isSMARTSystemWindow still accepts them, while
     * windowTypeToString returns null for them.
     */
    public static final int TYPE_LAST_SMART_SYSTEM_WINDOW = 2119;


    /**
     * Checks if a given type is a type of SMARTWindow
     *
     * @param type the window type
     * @return true if in range
     */
    public static boolean isSMARTSystemWindow(int type) {
        // Range test only; a type needs no named constant to pass.
        return (type >= TYPE_FIRST_SMART_SYSTEM_WINDOW
                && type <= TYPE_LAST_SMART_SYSTEM_WINDOW);
    }


    /**
     * @param type for window manager
     * @return the name of the window type, or null if it is not a known SMART window type
     */
    public static String windowTypeToString(int type) {
        // A new window type must be added here as well as above, or it reports as null.
        switch (type) {
            case TYPE_ACETATE:
                return "TYPE_ACETATE";
            case TYPE_FREEZE_FRAME:
                return "TYPE_FREEZE_FRAME";
            case TYPE_GLOBAL_ACETATE:
                return "TYPE_GLOBAL_ACETATE";
            case TYPE_SCREEN_SHADE:
                return "TYPE_SCREEN_SHADE";
            case TYPE_WIDGET_OVERLAY:
                return "TYPE_WIDGET_OVERLAY";
            case TYPE_SMART_UPDATER:
                return "TYPE_SMART_UPDATER";
            case TYPE_SMART_PRIORITY_TOAST:
                return "TYPE_SMART_PRIORITY_TOAST";
            case TYPE_SMART_PRIORITY_TOAST_ALL_USERS:
                return "TYPE_SMART_PRIORITY_TOAST_ALL_USERS";
            case TYPE_SMART_NOTIFICATION_DRAWER:
                return "TYPE_SMART_NOTIFICATION_DRAWER";
            case TYPE_SMART_NOTIFICATION_TOAST:
                return "TYPE_SMART_NOTIFICATION_TOAST";
            case TYPE_SMART_POWER_INTERFACE:
                return "TYPE_SMART_POWER_INTERFACE";
            default:
                return null;
        }
    }
}
