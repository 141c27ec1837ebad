package com.norletor.whiteboard.tools;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;

import com.norletor.cwbdocumentapi.PatternPenType;
import com.norletor.cwbdocumentapi.PenPatternData;

import java.util.Objects;
import java.util.UUID;

/**
 * Provides tool properties for pattern pens.  Uses {@link PenProperties} as a base for the
 * things that all non-highlighter pens have in common.
 */
public class PatternPenProperties extends PenProperties {
    /**
     * Custom only when the pattern-data constructor was used. The other constructors never leave
     * it set.
     */
    PatternPenType _pattern_type;

    /**
     * Gets the pattern type for this pen.
     *
     * @return PatternPenType A value indicating which pattern type is associated with this pen.
     */
    public PatternPenType getPatternType() {
        return _pattern_type;
    }

    /**
     * Null unless the pattern-data constructor or setPenPatternData set it.
     */
    PenPatternData _pattern_data;

    public void setPenPatternData(PenPatternData pattern_data) {
        _pattern_data = pattern_data;
    }

    public PenPatternData getPenPatternData() {
        return _pattern_data;
    }

    public PatternPenProperties() {
        // Defaults are a regular black pen of width 30 with the Crayon pattern.
        super(REGULAR_PEN, Color.BLACK, 30.0f);
        _pattern_type = PatternPenType.Crayon;
    }

    /**
     * Creates properties for use with pattern pens.
     *
     * @param patternType The pattern for this pen.
     * @param penColor     The color to use for this pen.
     * @param penSize      The size of this pen.
     */
    public PatternPenProperties(PatternPenType patternType, int penColor, float penSize) {
        super(REGULAR_PEN, penColor, penSize);
        _pattern_type = patternType;
        // Custom is reserved for the constructor that takes a pattern image, so passing it here
        // throws a RuntimeException.
        if (patternType == PatternPenType.Custom) {
            throw new RuntimeException(String.format("PatternPenType cannot not be PatternPenType.Custom"));
        }
    }

    /**
     * Creates properties for use with pattern pens.
     *
     * @param patternId      Unique ID of the pattern.
     * @param patternBitmap  Pattern image.
     * @param repeatInterval Interval at which to apply the pattern image.
     * @param width          Overall width of the pen.
     * @param penColor       The color to use for this pen.
     */
    public PatternPenProperties(UUID patternId, Bitmap patternBitmap, float repeatInterval,
                                float width, int penColor) {
        // Pattern pens are always REGULAR_PEN. Color and width are kept by the base class.
        super(REGULAR_PEN, penColor, width);
        _pattern_type = PatternPenType.Custom;
        _pattern_data = new PenPatternData(patternId, patternBitmap, repeatInterval);
    }

    private UUID patternId() {
        return _pattern_data != null ? _pattern_data.getPatternId() : null;
    }

    @Override
    public int hashCode() {
        // Adds the pattern type and the custom pattern's ID to the fields PenProperties covers.
        return 31 * (31 * super.hashCode() + Objects.hashCode(_pattern_type)) + Objects.hashCode(patternId());
    }

    @Override
    public boolean equals(Object obj) {
        // PenProperties.equals compares classes, so obj is a PatternPenProperties past it.
        if (!super.equals(obj)) {
            return false;
        }
        PatternPenProperties that = (PatternPenProperties) obj;
        return _pattern_type == that._pattern_type && Objects.equals(patternId(), that.patternId());
    }

    protected PatternPenProperties(Parcel in) {
        // The order must match writeToParcel: the PenProperties fields, the pattern type, then
        // the pattern data if there is any.
        super(in);
        _pattern_type = (PatternPenType) in.readSerializable();
        if (in.readInt() != 0) {
            _pattern_data = new PenPatternData((UUID) in.readSerializable(), in.readParcelable(Bitmap.class.getClassLoader()), in.readFloat());
        }
    }

    public static final Creator<PatternPenProperties> CREATOR = new Creator<PatternPenProperties>() {
        @Override
        public PatternPenProperties createFromParcel(Parcel in) {
            return new PatternPenProperties(in);
        }

        @Override
        public PatternPenProperties[] newArray(int size) {
            return new PatternPenProperties[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeSerializable(_pattern_type);
        dest.writeInt(_pattern_data != null ? 1 : 0);
        if (_pattern_data != null) {
            dest.writeSerializable(_pattern_data.getPatternId());
            dest.writeParcelable(_pattern_data.getPattern(), flags);
            dest.writeFloat(_pattern_data.getPatternDensity());
        }
    }
}
