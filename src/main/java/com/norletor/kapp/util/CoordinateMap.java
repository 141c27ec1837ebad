/*
 * Converts points and rectangles between float canvas and integer kapp coordinates with one scale
 * factor per axis, fixed in the constructor. The normalize overloads edit a rectangle in place,
 * first resizing it about its centre to any size set through the setters, then sliding it inside
 * the matching bounds. Conversions apply only the scale, never the left or top of either bounds.
 */
package com.norletor.kapp.util;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Maps between the Canvas coordinates used to display elements in the
 * workspace and the Kapp coordinates used to store workspace element data in
 * the kapp format.
 *
 * This class also normalizes rectangles to optional fixed sizes and keeps
 * them within the canvas or kapp bounds.
 */
public class CoordinateMap {
    /**
     * Canvas units per kapp unit on this axis; a canvas 800 wide over kapp bounds from 0 to 400
     * gives 2.0.
     */
    final private float canvasToWorkspaceScaleX;
    final private float canvasToWorkspaceScaleY;
    private float normalizeToCanvasWidth = 0.0f;   // in canvas coordinates, 0 disables
    private float normalizeToCanvasHeight = 0.0f;   // in canvas coordinates, 0 disables
    private int normalizeToKappWidth = 0; // same, but in kapp coordinates
    private int normalizeToKappHeight = 0; // same, but in kapp coordinates
    private final Rect kapp;
    private final RectF canvas;

    public CoordinateMap(Rect kapp, RectF canvas) {
        this.kapp = kapp;
        this.canvas = canvas;
        this.canvasToWorkspaceScaleX = (this.canvas.right - this.canvas.left)/(this.kapp.right - this.kapp.left);
        this.canvasToWorkspaceScaleY = (this.canvas.bottom - this.canvas.top)/(this.kapp.bottom - this.kapp.top);
    }

    public Point canvasToKapp(PointF point) {
        // Dividing and casting truncates toward zero: with scale 2.0, a canvas x of 101 gives 50.5
        // and then 50.
        return new Point((int)(point.x/canvasToWorkspaceScaleX), (int)(point.y/canvasToWorkspaceScaleY));
    }

    public PointF kappToCanvas(Point point) {
        return new PointF(point.x * canvasToWorkspaceScaleX, point.y * canvasToWorkspaceScaleY);
    }

    /**
     * Height is resized before width, and each axis is then fitted on its own. A rectangle taller
     * than the canvas first has its bottom moved to canvas.bottom; the second top check then pins
     * top to canvas.top, cropping it to the canvas height.
     */
    public void normalize(RectF rect)
    {
        if (normalizeToCanvasHeight > 0.0f) {
            float height = rect.height();
            // Keeps the centre fixed: a height of 30 with a target of 20 moves top down by 5 and
            // puts bottom 20 below it.
            rect.top = rect.top + (height-normalizeToCanvasHeight)/2;
            rect.bottom = rect.top + normalizeToCanvasHeight;
        }
        if (normalizeToCanvasWidth > 0.0f) {
            float width = rect.width();
            rect.left = rect.left + (width-normalizeToCanvasWidth)/2;
            rect.right = rect.left + normalizeToCanvasWidth;
        }
        // Slides the rectangle by the overflow without changing its size; the bottom check then
        // slides it back up if it now sticks out below.
        if (rect.top < canvas.top) {
            rect.bottom += canvas.top - rect.top;
            rect.top += canvas.top - rect.top;
        }
        if (rect.bottom > canvas.bottom) {
            rect.top -= rect.bottom - canvas.bottom;
            rect.bottom -= rect.bottom - canvas.bottom;
        }
        if (rect.top < canvas.top) {
            rect.top = canvas.top;
        }
        if (rect.left < canvas.left) {
            rect.right += canvas.left - rect.left;
            rect.left += canvas.left - rect.left;
        }
        if (rect.right > canvas.right) {
            rect.left -= rect.right - canvas.right;
            rect.right -= rect.right - canvas.right;
        }
        if (rect.left < canvas.left) {
            rect.left = canvas.left;
        }
    }

    public void normalize(Rect rect)
    {
        if (normalizeToKappHeight > 0) {
            float height = rect.height();
            // The offset is a float and the sum is cast to int, truncating toward zero: top 100,
            // height 25 and target 10 give 107.5 and then 107.
            rect.top = (int)(rect.top + (height-normalizeToKappHeight)/2);
            rect.bottom = rect.top + normalizeToKappHeight;
        }
        if (normalizeToKappWidth > 0) {
            float width = rect.width();
            rect.left = (int)(rect.left + (width-normalizeToKappWidth)/2);
            rect.right = rect.left + normalizeToKappWidth;
        }
        if (rect.top < kapp.top) {
            rect.bottom += kapp.top - rect.top;
            rect.top += kapp.top - rect.top;
        }
        if (rect.bottom > kapp.bottom) {
            rect.top -= rect.bottom - kapp.bottom;
            rect.bottom -= rect.bottom - kapp.bottom;
        }
        if (rect.top < kapp.top) {
            rect.top = kapp.top;
        }
        if (rect.left < kapp.left) {
            rect.right += kapp.left - rect.left;
            rect.left += kapp.left - rect.left;
        }
        if (rect.right > kapp.right) {
            rect.left -= rect.right - kapp.right;
            rect.right -= rect.right - kapp.right;
        }
        if (rect.left < kapp.left) {
            rect.left = kapp.left;
        }
    }

    /**
     * Each corner is truncated separately, so the result can be one unit wider or narrower than
     * the exactly scaled width.
     */
    public Rect canvasToKapp(RectF rect) {
        PointF topLeft = new PointF(rect.left, rect.top);
        PointF bottomRight = new PointF(rect.right, rect.bottom);
        Point kappTopLeft = canvasToKapp(topLeft);
        Point kappBottomRight = canvasToKapp(bottomRight);
        return new Rect(kappTopLeft.x, kappTopLeft.y, kappBottomRight.x, kappBottomRight.y);
    }

    public RectF kappToCanvas(Rect rect) {
        Point topLeft = new Point(rect.left, rect.top);
        Point bottomRight = new Point(rect.right, rect.bottom);
        PointF canvasTopLeft = kappToCanvas(topLeft);
        PointF canvasBottomRight = kappToCanvas(bottomRight);
        return new RectF(canvasTopLeft.x, canvasTopLeft.y, canvasBottomRight.x, canvasBottomRight.y);
    }

    // Specify NaN to remove the normalization requirement
    public void setNormalizeToCanvasVerticalSize(float normalizeToCanvasHeight) {
        // Zero, any negative value, and NaN all fail the greater-than test in normalize, so each
        // of them leaves the height unchanged.
        this.normalizeToCanvasHeight = normalizeToCanvasHeight;
    }

    // Specify NaN to remove the normalization requirement
    public void setNormalizeToCanvasHorizontalSize(float normalizeToCanvasWidth) {
        this.normalizeToCanvasWidth = normalizeToCanvasWidth;
    }

    // Specify 0 to remove the normalization requirement
    public void setNormalizeToKappVerticalSize(int normalizeToKappHeight) {
        this.normalizeToKappHeight = normalizeToKappHeight;
    }

    // Specify 0 to remove the normalization requirement
    public void setNormalizeToKappHorizontalSize(int normalizeToKappWidth) {
        this.normalizeToKappWidth = normalizeToKappWidth;
    }

    /**
     * Returns the object passed to the constructor itself. Changes made through it move the bounds
     * used by normalize(RectF) but leave the scale factors as they are.
     */
    public RectF getCanvasBounds() {
        return canvas;
    }
}
