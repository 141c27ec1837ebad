/*
 * Holds the point list, pen, optional brush and line style for a shape tool. The constructors copy
 * the list, pen and brush, and the accessors hand back the stored objects themselves.
 */
package com.norletor.bindings.whiteboard.tools;

import android.graphics.PointF;

import com.norletor.cwbdocumentapi.Brush;
import com.norletor.cwbdocumentapi.LineStyle;
import com.norletor.bindings.cwbdocument.Pen;
import com.norletor.whiteboard.tools.ToolProperties;

import java.util.ArrayList;

public class ShapeProperties implements ToolProperties
{
    LineStyle _line_style;
    Pen _pen;
    Brush _brush;
    ArrayList<PointF> _data;

    public ShapeProperties(ArrayList<PointF> data, Pen pen, LineStyle line_style)
    {
        // The ArrayList copy holds the same PointF objects, so moving a point still shows through
        // both lists; a null list throws NullPointerException.
        _data = new ArrayList<PointF>(data);    // make copy of data
        _pen = new Pen(pen);
        _brush = null;
        _line_style = line_style;
    }

    public ShapeProperties(ArrayList<PointF> data, Pen pen, Brush brush, LineStyle lineStyle)
    {
        _data = new ArrayList<PointF>(data);    // make copy of data
        _pen = new Pen(pen);
        // A null brush leaves _brush null, as in the first constructor.
        if(brush != null) {
            _brush = brush.makeCopy();
        }
        _line_style = lineStyle;
    }

    // Copy constructor
    public ShapeProperties(ShapeProperties other)
    {
        this._data = new ArrayList<PointF>(other._data);   // copy of data
        this._pen = new Pen(other._pen);  // copy of pen
        if(other._brush != null) 
        {
            this._brush = other._brush.makeCopy(); // copy of brush
        }
        // Only this constructor builds a new LineStyle; the other two keep the caller's LineStyle.
        this._line_style = new LineStyle(other._line_style);
    }

    public ArrayList<PointF> data(){   return _data;   }
    public Pen pen(){   return _pen;   }
    public Brush brush(){   return _brush;   }
    public LineStyle lineStyle(){   return _line_style;   }

}
