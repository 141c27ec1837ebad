/*
 * Persistent buttons listener: gets button presses and a signal that global buttons were unlocked.
 */
package com.norletor.commoncommandbar.ipc;

import com.norletor.commoncommandbar.buttons.ButtonChangeEvent;

public interface IPersistentCommonCommandBarListener {
    void onButtonStateChanged(ButtonChangeEvent event);

    void onGlobalButtonsUnlock();
}
