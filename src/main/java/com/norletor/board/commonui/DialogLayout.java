package com.norletor.board.commonui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A full-size layer holding a dialog. A touch that no child takes cancels the dialog and hides the
 * layer; touches inside the pass-through area go on to the views below.
 */
public class DialogLayout extends FrameLayout {

    public interface OnCancelListener {
        void onCancel();
    }

    private OnCancelListener cancelListener;
    private Rect passThroughRect;

    public DialogLayout(Context context) {
        this(context, null);
    }

    public DialogLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCancelListener(OnCancelListener listener) {
        cancelListener = listener;
    }

    /**
     * @param rect area in window coordinates, or null for none
     */
    public void setPassThroughRect(Rect rect) {
        passThroughRect = rect;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (passThroughRect != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int[] location = new int[2];
            getLocationInWindow(location);
            if (passThroughRect.contains(location[0] + (int) event.getX(), location[1] + (int) event.getY())) {
                return false;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reached only when no child took the touch.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            setVisibility(View.INVISIBLE);
            if (cancelListener != null) {
                cancelListener.onCancel();
            }
        }
        return true;
    }
}
