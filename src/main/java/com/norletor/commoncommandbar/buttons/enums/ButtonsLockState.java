package com.norletor.commoncommandbar.buttons.enums;

/**
 * Sent to the command bar service by name.
 */
public enum ButtonsLockState {
    BUTTONS_LOCK_NONE,
    BUTTONS_LOCK_DISABLED
}
