/*
 * Button that applies the font chosen by FontUtils and draws a radial ripple over itself through
 * RadialRippleButtonHelper. The helper is created once in init and then receives this view's draw,
 * touch and size callbacks. It must exist before any of those callbacks fire, which is why every
 * constructor runs init right after super.
 */
package com.norletor.board.commonui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

@Deprecated
public class ButtonWithFont extends Button {
    private static final String TAG = ButtonWithFont.class.getSimpleName();
    private RadialRippleButtonHelper rippleHelper;

    /**
     * The shorter constructors chain here with defStyleAttr 0, and that value reaches Button, the
     * font lookup and the ripple lookup.
     */
    public ButtonWithFont(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public ButtonWithFont(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ButtonWithFont(Context context) {
        this(context, null);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        FontUtils.updateTypeFace(this, context, attrs, defStyleAttr);
        rippleHelper = new RadialRippleButtonHelper(this, context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after super, so the circle lies over the button's background and text.
        rippleHelper.onDraw(canvas);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every event reaches the helper first. Its return value is ignored, so the ripple never
        // consumes a touch and the Button still handles clicks.
        rippleHelper.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Forwarding the size gives the helper the bounds it uses to size the ripple and to cancel
        // it on moves outside.
        rippleHelper.onSizeChanged(w, h, oldw, oldh);
    }
}
