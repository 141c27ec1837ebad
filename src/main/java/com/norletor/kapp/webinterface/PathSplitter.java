package com.norletor.kapp.webinterface;

import android.graphics.Point;

import com.fendevio.protocol.CurvePath;
import com.fendevio.protocol.LinePath;
import com.fendevio.protocol.Message;
import com.norletor.kapp.rclogger.RCLog;

import java.util.Arrays;
import java.util.List;

/**
 * Split messages with coordinates out of desktop protocol range.
 */
public class PathSplitter {
    private static String TAG = PathSplitter.class.getSimpleName();
    public PathSplitter() {
    }

    /** Add a line segment to the list of messages, splitting it up as necessary. */
    public void addLine(List<Message> messages, int x, int y) {
        // Check if line is outside of the [-2048, 2047] range.
        boolean outOfRange = false;
        for (int value : Arrays.asList(x, y)) {
            if (value < -2048 || value > 2047) {
                 outOfRange = true;
                 break;
            }
        }

        // If we need to split, find a mid-point and recursively add lines.
        if (outOfRange) {
            RCLog.d(TAG, "Splitting line: %d, %d", x, y);
            int split_x = x/2;
            int split_y = y/2;

            addLine(messages, split_x, split_y);
            addLine(messages, x-split_x, y-split_y);

        } else {
            LinePath line = new LinePath();
            line.set(x, y);
            messages.add(line);
        }
    }

    /** Add a cubic curve segment to the list of messages, splitting it up as necessary. */
    public void addCurve(List<Message> messages, int x1, int y1, int x2, int y2, int x3, int y3) {
        // Check if curve is outside of the [-2048, 2047] range.
        boolean outOfRange = false;
        for (int value : Arrays.asList(x1, y1, x2, y2, x3, y3)) {
            if (value < -2048 || value > 2047) {
                 outOfRange = true;
                 break;
            }
        }

        // If we need to split, find a mid-point and recursively add curves.
        if (!outOfRange) {
            CurvePath curve = new CurvePath();
            curve.set(x1, y1, x2, y2, x3, y3);
            messages.add(curve);

        } else {
            RCLog.d(TAG, "Splitting curve: %d, %d, %d, %d, %d, %d", x1, y1, x2, y2, x3, y3);
            Point start = new Point(0, 0);
            Point q0 = new Point(x2, y2);
            Point q1 = new Point(x3, y3);
            Point end = new Point(x1, y1);

            // Find the mid-points.
            Point mid_startq0 = midpoint(start, q0);
            Point mid_q0q1 = midpoint(q0, q1);
            Point mid_q1end = midpoint(q1, end);
            Point mid_mid0 = midpoint(mid_startq0, mid_q0q1);
            Point mid_mid1 = midpoint(mid_q0q1, mid_q1end);

            // Split into two curves and offset the second one by its new start point.
            Point mid_mid = midpoint(mid_mid0, mid_mid1);
            for (Point midPoint : Arrays.asList(mid_mid1, mid_q1end)) {
                midPoint.offset(-mid_mid.x, -mid_mid.y);
            }

            addCurve(messages, mid_mid.x, mid_mid.y, mid_startq0.x, mid_startq0.y, mid_mid0.x, mid_mid0.y);
            addCurve(messages, x1-mid_mid.x, y1-mid_mid.y, mid_mid1.x, mid_mid1.y, mid_q1end.x, mid_q1end.y);
        }
    }

    /** Return the midpoint of two points. */
    private Point midpoint(Point p1, Point p2) {
        return new Point((p1.x + p2.x)/2, (p1.y + p2.y)/2);
    }
}
