/*
 * Holds Android system property key names as string constants; the private constructor keeps the
 * class from being instantiated.
 */
package com.norletor.commonframework;

public final class SysPropsConstants {
    private SysPropsConstants() {
    }

    /**
     * Under Android's property rules, keys starting with "ro." are read-only once set.
     */
    public static final String PANEL_MODEL = "ro.sys.panel.model";
    public static final String PANEL_SUBFAMILY = "ro.sys.panel.subfamily";
    public static final String PANEL_SIZE = "ro.sys.panel.size";
    public static final String PANEL_CODENAME = "ro.sys.panel.codename";
    public static final String PANEL_NOTES = "ro.sys.panel.notes";
    public static final String HARDWARE_PICKER_ENABLED = "sys.norletor.hw_picker_enabled";
    /**
     * Keys starting with "persist." keep their value across reboots.
     */
    public static final String PERSIST_RETURN_TO_INPUT_LOBBY_ON =
            "persist.input.returntoinputlobby";
    public static final String PERSIST_COUNTRY_CODE_STATE = "persist.country.code.state";
}
