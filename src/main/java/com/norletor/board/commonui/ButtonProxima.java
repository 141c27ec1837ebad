package com.norletor.board.commonui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Dialog button in the Proxima Nova family. Without the shadow border it shows its own (filled)
 * background; with it, only a border.
 */
public class ButtonProxima extends Button {
    private Drawable filledBackground;

    public ButtonProxima(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setTypeface(Typeface.create("ProximaNova-Regular", Typeface.NORMAL));
    }

    /**
     * @param enable true for the filled background of an enabled button, false for the border of
     *               a disabled one
     */
    public void enableShadowBorder(boolean enable) {
        if (enable) {
            if (filledBackground != null) {
                setBackground(filledBackground);
                filledBackground = null;
            }
        } else if (filledBackground == null) {
            filledBackground = getBackground();
            setBackground(getContext().getDrawable(R.drawable.commondialogs_button_shadow_border));
        }
    }
}
