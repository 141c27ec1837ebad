/*
 * Told when the command bar shows or hides, and its width.
 */
package com.norletor.commoncommandbar;

public interface ICommonCommandBarStateListener {
    void onCommonCommandBarStateChange(boolean visible, float width);
}
