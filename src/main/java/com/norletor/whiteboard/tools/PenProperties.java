package com.norletor.whiteboard.tools;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.norletor.cwbdocumentapi.HighlighterType;
import com.norletor.smartgraphictypes.ColorConversion;
import com.norletor.smartgraphictypes.ColorF;

/**
 * Provides properties for the pen tool.
 */
public class PenProperties implements ToolProperties, Parcelable {
    /**
     * Default pen size for the highlighter
     */
    public static float DEFAULT_HIGHLIGHTER_WIDTH = 30f;
    /**
     * Default opacity for the highlighter
     */
    public static int DEFAULT_HIGHLIGHTER_OPACITY = 0x80;

    // Pen types.
    public static final int REGULAR_PEN = 0;
    /**
     * Valid types are the range REGULAR_PEN to CALLIGRAPHIC_PEN. The int constructor maps anything
     * outside it to REGULAR_PEN.
     */
    public static final int CALLIGRAPHIC_PEN = 1;

    private int _penType;

    /**
     * Get the pen type
     *
     * @return int An int containing the pen type.
     */
    public int getPenType() {
        return _penType;
    }


    private HighlighterType _highlighterType;

    /**
     * Gets the highlighter type.
     *
     * @return HighlighterType A value indicating which highlighter type is associated with this pen.
     */
    public HighlighterType getHighlighterType() {
        return _highlighterType;
    }

    private int _color;

    /**
     * Gets the pen color.
     *
     * @return int
     */
    public int getColor() {
        return _color;
    }

    private float _thickness;
    /**
     * Derived from the color. For highlighters it comes from the highlighter type's opaque color
     * at DEFAULT_HIGHLIGHTER_OPACITY, not from _color.
     */
    private ColorF _cf;

    /**
     * Returns the current red value of the pens color.
     *
     * @return float
     */
    public float getRed() {
        return _cf.red;
    }

    /**
     * Returns the current green value of the pens color.
     *
     * @return float
     */
    public float getGreen() {
        return _cf.green;
    }

    /**
     * Returns the current blue value of the pens color.
     *
     * @return float
     */
    public float getBlue() {
        return _cf.blue;
    }

    /**
     * Returns the current alpha value of the pens color.
     *
     * @return float
     */
    public float getAlpha() {
        return _cf.alpha;
    }

    /**
     * Gets the pen thickness.
     *
     * @return float
     */
    public float getThickness() {
        return _thickness;
    }

    /**
     * Creates the default properties of a highlighter.
     *
     * @param highlighterType The highlighter type for this highlighter
     */
    public PenProperties(HighlighterType highlighterType) {
        // Reads DEFAULT_HIGHLIGHTER_WIDTH at call time. The field is a non-final static, so
        // changing it affects later highlighters.
        this(highlighterType, DEFAULT_HIGHLIGHTER_WIDTH);
    }

    /**
     * Creates the properties of a highlighter with the given width.
     *
     * @param highlighterType The highlighter type for this highlighter
     * @param width           Overall width of the pen.
     */
    public PenProperties(HighlighterType highlighterType, float width) {
        _penType = REGULAR_PEN;
        _highlighterType = highlighterType;
        _thickness = width;
        // A highlighter's _color stays black while its float channels come from the highlighter
        // type, so getColor and getRed and the others differ here.
        _color = Color.BLACK;
        // 0x80 is 128 of 255, about half opacity.
        _cf = ColorConversion.parseColorToFloats(_highlighterType.getOpaqueColor(), DEFAULT_HIGHLIGHTER_OPACITY);
    }

    /**
     * Creates pen properties with the given type, color and thickness.
     *
     * @param penType   One of {@link #REGULAR_PEN} or {@link #CALLIGRAPHIC_PEN}; other values fall back to {@link #REGULAR_PEN}.
     * @param color     The pen color.
     * @param thickness The pen thickness.
     */
    public PenProperties(int penType, int color, float thickness) {
        _penType = penType;
        // Check the valid types.
        if (_penType < REGULAR_PEN || _penType > CALLIGRAPHIC_PEN) {
            // Out-of-range values such as 2 or -1 become REGULAR_PEN instead of failing.
            _penType = REGULAR_PEN;
        }

        // None marks a non-highlighter pen. The Parcel constructor uses it to choose how to
        // rebuild the color channels.
        _highlighterType = HighlighterType.None;

        _color = color;
        _thickness = thickness;
        // The channels come straight from the given color.
        _cf = ColorConversion.parseColorToFloats(color);
    }

    @Override
    public String toString() {
        return String.format("PenProperties{penType=%d, color=|%#x|, thickness=%f, highlighterType=%s}",
                _penType, _color, _thickness, _highlighterType.toString());
    }

    @Override
    public int hashCode() {
        int result = 7;
        result = 31 * result + _penType;
        result = 31 * result + _color;
        result = 31 * result + Float.valueOf(_thickness).hashCode();
        // Covers exactly the fields equals compares. _cf is left out because it is derived from
        // them.
        result = 31 * result + _highlighterType.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass, so subclass instances never equal a plain PenProperties with the same fields.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PenProperties that = (PenProperties) obj;
        if (_penType != that._penType) {
            return false;
        }
        if (_color != that._color) {
            return false;
        }
        if (_thickness != that._thickness) {
            return false;
        }
        return _highlighterType == that._highlighterType;
    }

    public PenProperties() {
        this._color = Color.BLACK;
        // The default pen is a regular black pen of thickness 6.
        this._thickness = 6.0f;
        this._highlighterType = HighlighterType.None;
        this._penType = REGULAR_PEN;
        this._cf = ColorConversion.parseColorToFloats(this._color);
    }


    // Parcelable Interface Methods

    protected PenProperties(Parcel in) {
        // The order must match writeToParcel: pen type, color, thickness, highlighter value.
        _penType = in.readInt();
        _color = in.readInt();
        _thickness = in.readFloat();
        _highlighterType = HighlighterType.parseInt(in.readInt());
        // _cf is never parceled. It is recomputed here by the same rule the constructors use.
        if (_highlighterType == HighlighterType.None) {
            _cf = ColorConversion.parseColorToFloats(_color);
        } else {
            _cf = ColorConversion.parseColorToFloats(_highlighterType.getOpaqueColor(), DEFAULT_HIGHLIGHTER_OPACITY);
        }
    }

    public static final Creator<PenProperties> CREATOR = new Creator<PenProperties>() {
        @Override
        public PenProperties createFromParcel(Parcel in) {
            return new PenProperties(in);
        }

        @Override
        public PenProperties[] newArray(int size) {
            return new PenProperties[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_penType);
        dest.writeInt(_color);
        dest.writeFloat(_thickness);
        // Written as the type's int value. The reader converts it back with
        // HighlighterType.parseInt.
        dest.writeInt(_highlighterType.getValue());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
