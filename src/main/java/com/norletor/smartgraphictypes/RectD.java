package com.norletor.smartgraphictypes;

/**
 * Rectangle in double precision, given by its four edges. A rectangle whose left is not below its
 * right, or whose top is not below its bottom, is empty.
 */
public class RectD {
    public double left;
    public double top;
    public double right;
    public double bottom;

    public RectD() {
    }

    public RectD(RectD r) {
        this(r.left, r.top, r.right, r.bottom);
    }

    public RectD(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public RectD(float left, float top, float right, float bottom) {
        this((double) left, top, right, bottom);
    }

    public void set(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public double width() {
        return right - left;
    }

    public double height() {
        return bottom - top;
    }

    public boolean isEmpty() {
        return left >= right || top >= bottom;
    }

    public PointD center() {
        return new PointD((left + right) / 2, (top + bottom) / 2);
    }

    public void offset(double dx, double dy) {
        left += dx;
        right += dx;
        top += dy;
        bottom += dy;
    }

    /** Moves each edge inwards by dx or dy; negative values grow the rectangle. */
    public void inset(double dx, double dy) {
        left += dx;
        right -= dx;
        top += dy;
        bottom -= dy;
    }

    /** Grows the rectangle to take in the point. */
    public void union(double x, double y) {
        left = Math.min(left, x);
        right = Math.max(right, x);
        top = Math.min(top, y);
        bottom = Math.max(bottom, y);
    }

    /** Grows the rectangle to take in r; an empty r changes nothing, an empty rectangle becomes r. */
    public void union(RectD r) {
        if (r.isEmpty()) {
            return;
        }
        if (isEmpty()) {
            set(r.left, r.top, r.right, r.bottom);
        } else {
            set(Math.min(left, r.left), Math.min(top, r.top), Math.max(right, r.right), Math.max(bottom, r.bottom));
        }
    }

    /** If r overlaps this rectangle, shrinks this one to the overlap and returns true. */
    public boolean intersect(RectD r) {
        return setIntersect(this, r);
    }

    /** If a and b overlap, sets this rectangle to their overlap and returns true. */
    public boolean setIntersect(RectD a, RectD b) {
        if (a.left < b.right && b.left < a.right && a.top < b.bottom && b.top < a.bottom) {
            set(Math.max(a.left, b.left), Math.max(a.top, b.top), Math.min(a.right, b.right), Math.min(a.bottom, b.bottom));
            return true;
        }
        return false;
    }
}
