package com.norletor.board.commonui.commondialogs.callbacks;

import android.os.Bundle;

/**
 * What a common dialog reports to its client. which is Dialog.BUTTON_POSITIVE, BUTTON_NEGATIVE
 * or BUTTON_NEUTRAL.
 */
public interface DialogCallback {
    /**
     * For dialogs with a single result: the chosen key or entered text and its index, or null and
     * -1 when nothing was chosen.
     */
    void onButtonClicked(int which, String result, int resultIndex);

    /**
     * For custom dialogs, with the results their nested fragment reported.
     */
    void onButtonClicked(int which, Bundle results);

    /**
     * The dialog closed without a button press.
     */
    void onDialogDismissed();
}
