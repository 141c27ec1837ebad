/*
 * An ImageView that forwards drawing, size changes and touches to a RadialRippleButtonHelper only
 * while the isRippling flag is set. Each of the three constructors builds the helper through init,
 * and setRippling switches the forwarding on or off.
 */
package com.norletor.kappiq.ui.qrcode.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.norletor.board.commonui.RadialRippleButtonHelper;

/**
 * QR code view with a radial ripple helper that draws a ripple while rippling is enabled.
 */
public class QRCodeView extends ImageView {

    private RadialRippleButtonHelper rippleHelper;
    /**
     * Defaults to false, so no ripple is drawn and no touches reach the helper until
     * setRippling(true) is called.
     */
    private boolean isRippling;
    private static final String TAG = "kappiq:QRCodeView";

    public QRCodeView(Context context) {
        super(context);
        Log.d(TAG, "QRCodeView() called.");
        init(context, null, 0);
    }

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d(TAG, "QRCodeView() called.");
        init(context, attrs, 0);
    }

    public QRCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Log.d(TAG, "QRCodeView() called.");
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        rippleHelper = new RadialRippleButtonHelper(this, context, attrs, defStyleAttr);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The helper draws after the normal content, so the ripple is painted on top of the image.
        super.dispatchDraw(canvas);
        if (isRippling) {
            rippleHelper.onDraw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The helper is told about size changes only while rippling is on.
        if (isRippling) {
            rippleHelper.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The helper only sees the event; whether it is consumed depends only on normal dispatch.
        if (isRippling) rippleHelper.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    public void setRippling(boolean isRippling) {
        // The new value applies from the next draw, size change or touch; no redraw is requested
        // here.
        this.isRippling = isRippling;
    }

}
