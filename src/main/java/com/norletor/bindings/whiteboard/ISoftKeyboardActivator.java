package com.norletor.bindings.whiteboard;

import android.graphics.PointF;

/**
 * Shows and hides the soft keyboard for text editing.
 */
public interface ISoftKeyboardActivator
{
    void showSoftKeyboard(PointF caretPosition);
    void hideSoftKeyboard();
}
