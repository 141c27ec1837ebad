/*
 * Draws a filled circle for a host view that forwards its draw, touch and size callbacks; the
 * circle grows from the touch point until it covers the view. A press records the point, sets the
 * paint colour and starts a 10 ms Handler loop that recomputes the radius from elapsed time.
 * onDraw paints the circle and keeps invalidating while the press is active. Lifting, cancelling
 * or moving outside the last reported size sets radius to 0, which ends the loop and stops
 * drawing. The radius and timing fields are shared by the touch, handler and draw paths.
 */
package com.norletor.board.commonui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RadialRippleButtonHelper {
    private static final String TAG = RadialRippleButtonHelper.class.getSimpleName();
    private final View view;
    private float radius = 0;
    private Paint paint = new Paint();
    private int colour;
    /**
     * Milliseconds for the radius to grow to endRadius; 0 makes it jump straight to endRadius.
     */
    private float duration;
    private float endRadius = 0;
    private long rippleStartTime;
    private float rippleX = 0f, rippleY = 0f;
    /**
     * Stays 0 until the host forwards onSizeChanged.
     */
    private int width;
    private int height;
    private int touchAction;
    private Handler handler;

    public RadialRippleButtonHelper(View view, Context context, AttributeSet attrs, int defStyleAttr) {
        this.view = view;
        // Built on the constructing thread, so the redraw loop runs on that thread's Looper.
        this.handler = new Handler();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        // In the layout editor no attributes are read, so colour and duration stay 0. onDraw and
        // onTouchEvent also return early there.
        if(view.isInEditMode()) return;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RadialRippleEffect, defStyleAttr, 0);
        if(a == null) return;
        int defaultColor = context.getResources().getColor(R.color.default_ripple_color);
        int defaultDuration = context.getResources().getInteger(R.integer.default_ripple_duration_ms);
        try {
            duration = a.getInteger(R.styleable.RadialRippleEffect_radialRippleDurationMS, defaultDuration);
            colour = a.getColor(R.styleable.RadialRippleEffect_radialRippleColor, defaultColor);
        } finally {
            a.recycle();
        }
    }

    public void onDraw(Canvas canvas) {
        if(view.isInEditMode()) return;
        if (radius > 0) {
            canvas.drawCircle(rippleX, rippleY, radius, paint);
            // 1 marks a ripple started by a press; keep redrawing while it grows
            if(touchAction == 1) {
                view.invalidate();
            }
        }
    }

    private synchronized void initRipple() {
        // Starts above 0 because the draw and update paths treat radius 0 as no ripple.
        radius = 10;
        // Takes the farthest edge distance from the touch point times 1.5, which always exceeds
        // the distance to the farthest corner. Example: a 200x100 view touched at (50, 30) has
        // edge distances 150, 50, 30 and 70, so the maximum is 150 and endRadius is 225.
        endRadius = (float) ((Math.max(Math.max(Math.max(width - rippleX, rippleX), rippleY), height - rippleY)) * 1.5);
        rippleStartTime = System.currentTimeMillis();
    }

    public synchronized void stopRipple() {
        radius = 0;
    }

    private synchronized void updateRipple() {
        // Radius 0 means stopped and radius at or past endRadius means finished; both leave the
        // value alone.
        if(radius <= 0 || radius >= endRadius) return;
        long timePassed = System.currentTimeMillis() - rippleStartTime;
        if(duration == 0) {
            radius = endRadius;
        } else {
            // Radius is proportional to elapsed time, not stepped. With duration 300 and endRadius
            // 225, 150 ms gives 112.5. Once the duration has passed, the radius reaches at least
            // endRadius and stays there until the touch ends.
            radius = (timePassed / duration) * endRadius;
        }
    }

    public boolean onTouchEvent(MotionEvent me) {
        if(view.isInEditMode()) return false;
        rippleX = me.getX();
        rippleY = me.getY();

        switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only an enabled view starts a ripple; a disabled one returns false at once.
                if(view.isEnabled()) {
                    touchAction = 1;
                    paint.setColor(colour);
                    paint.setAlpha(Color.alpha(colour));
                    initRipple();
                    // The runnable reschedules itself every 10 ms and stops once radius is 0 or at
                    // least endRadius.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(radius <= 0 || radius >= endRadius) return;
                            updateRipple();
                            handler.postDelayed(this, 10);
                        }
                    }, 10);
                    view.invalidate();
                    return true;
                } else {
                    return false;
                }
            case MotionEvent.ACTION_UP:
                // On release the circle disappears immediately instead of finishing its growth.
                stopRipple();
                view.invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                touchAction = MotionEvent.ACTION_CANCEL;
                radius = 0;
                view.invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // The bounds come from onSizeChanged. Leaving them stops the ripple, while moves
                // inside keep touchAction at 1 so onDraw keeps invalidating.
                if(rippleX < 0 || rippleX > width || rippleY < 0 || rippleY > height) {
                    touchAction = MotionEvent.ACTION_CANCEL;
                    stopRipple();
                    view.invalidate();
                } else {
                    touchAction = 1;
                    view.invalidate();
                    return true;
                }
                break;
        }
        // Reached for CANCEL, for moves out of bounds and for any other action.
        return false;
    }

    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
    }
}
