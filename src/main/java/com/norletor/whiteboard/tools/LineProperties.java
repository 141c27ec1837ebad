/*
 * Holds the two end points, pen and line style for the line tool. The constructor stores new
 * objects built from its arguments, so moving the caller's PointF objects afterwards leaves these
 * points unchanged.
 */
package com.norletor.whiteboard.tools;

import android.graphics.PointF;

import com.norletor.cwbdocumentapi.LineStyle;
import com.norletor.cwbdocumentapi.Pen;

/**
 * Provides properties for the line tool.
 */
public class LineProperties implements ToolProperties {

    PointF _start_point;

    public PointF startPoint() {
        return _start_point;
    }

    PointF _end_point;

    public PointF endPoint() {
        return _end_point;
    }

    Pen _pen;

    public Pen pen() {
        return _pen;
    }

    LineStyle _line_style;

    public LineStyle lineStyle() {
        return _line_style;
    }

    public LineProperties(PointF start_point, PointF end_point, Pen pen, LineStyle line_style) {
        _start_point = new PointF(start_point.x, start_point.y);
        _end_point = new PointF(end_point.x, end_point.y);
        _pen = new Pen(pen);
        _line_style = new LineStyle(line_style);
    }
}
