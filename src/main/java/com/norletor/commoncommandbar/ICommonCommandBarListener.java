/*
 * Receives each command bar button press as a parsed ButtonChangeEvent.
 */
package com.norletor.commoncommandbar;

import com.norletor.commoncommandbar.buttons.ButtonChangeEvent;

public interface ICommonCommandBarListener {
    void onButtonStateChanged(ButtonChangeEvent event);
}
