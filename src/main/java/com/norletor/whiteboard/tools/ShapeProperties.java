/*
 * Holds the outline points, pen, optional brush and line style for shape tools, each read through
 * an accessor without a get prefix.
 */
package com.norletor.whiteboard.tools;

import android.graphics.PointF;

import com.norletor.cwbdocumentapi.Brush;
import com.norletor.cwbdocumentapi.LineStyle;
import com.norletor.cwbdocumentapi.Pen;

import java.util.ArrayList;

/**
 * Provides properties for shape tools.
 */
public class ShapeProperties implements ToolProperties {

    ArrayList<PointF> _data;

    public ArrayList<PointF> data() {
        return _data;
    }

    Pen _pen;

    public Pen pen() {
        return _pen;
    }

    Brush _brush;

    public Brush brush() {
        return _brush;
    }

    LineStyle _line_style;

    public LineStyle lineStyle() {
        return _line_style;
    }

    public ShapeProperties(ArrayList<PointF> data, Pen pen, LineStyle line_style) {
        // The new list holds the same PointF objects as the caller's, so only the list itself is
        // separate.
        _data = new ArrayList<PointF>(data);
        _pen = new Pen(pen);
        // Shapes built with this constructor have no brush, and brush() returns null for them.
        _brush = null;
        // The line style is stored as given here, unlike in the copy constructor.
        _line_style = line_style;
    }

    public ShapeProperties(ArrayList<PointF> data, Pen pen, Brush brush, LineStyle line_style) {
        _data = new ArrayList<PointF>(data);
        _pen = new Pen(pen);
        // A null brush leaves _brush at null.
        if (brush != null) {
            _brush = brush.makeCopy();
        }
        _line_style = line_style;
    }

    public ShapeProperties(ShapeProperties rhs) {
        _data = new ArrayList<PointF>(rhs._data);
        _pen = new Pen(rhs._pen);
        if (rhs._brush != null) {
            _brush = rhs._brush.makeCopy();
        }
        // Unlike the other constructors, this one builds a new LineStyle instead of sharing the
        // one held by rhs.
        _line_style = new LineStyle(rhs._line_style);
    }
}
