/*
 * Button state, sent by enum name under KEY_BUTTON_STATE in button messages.
 */
package com.norletor.commoncommandbar.buttons.enums;

public enum ButtonState {
    BUTTON_STATE_NORMAL,
    BUTTON_STATE_TOGGLED
}
