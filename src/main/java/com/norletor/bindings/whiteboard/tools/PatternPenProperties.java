package com.norletor.bindings.whiteboard.tools;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.norletor.cwbdocumentapi.PatternPenType;
import com.norletor.cwbdocumentapi.PenPatternData;

import java.util.UUID;

/**
 * Built-in pattern types carry no pattern data. Only the UUID constructor produces
 * PatternPenType.Custom, and it also sets the pattern data.
 */
public class PatternPenProperties extends PenProperties
{

    PatternPenType _pattern_type = PatternPenType.Crayon;
    /**
     * Stays null for built-in types unless setPenPatternData is called.
     */
    PenPatternData _pattern_data;

    // Pen Type is considered a built-in (pre-determined) type.
    public PatternPenProperties()
    {
        // The defaults are Crayon, black and thickness 30.
        super(0, Color.BLACK, 30);
    }

    // Pen Type is considered a built-in (pre-determined) type.
    public PatternPenProperties(PatternPenType pattern_type, int color, float thickness)
    {
        super(0, color, thickness);
        _pattern_type = pattern_type;
        // Custom is rejected here because it needs pattern data, which only the UUID constructor
        // supplies. The check runs after super() and the field assignment.
        if (pattern_type == PatternPenType.Custom) {
            throw new RuntimeException(String.format("PatternPenType cannot not be PatternPenType.Custom"));
        }
    }

    // Pen Type is considered a Custom pen type with custom pattern and scale factor.
    public PatternPenProperties(UUID pattern_id, Bitmap pattern_bitmap, float scale_factor, float thickness, int color)
    {
        super(0, color, thickness);
        _pattern_type = PatternPenType.Custom;
        _pattern_data = new PenPatternData(pattern_id, pattern_bitmap, scale_factor);
    }

    public PatternPenType getPatternType(){ return _pattern_type; }
    public void setPenPatternData(PenPatternData data) { _pattern_data = data; }
    public PenPatternData getPenPatternData(){ return _pattern_data; }
}
