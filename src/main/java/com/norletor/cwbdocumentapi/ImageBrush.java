/*
 * Describes an image fill by identifier, size, fill style and a BGRA flag. makeCopy uses the copy
 * constructor, which assigns each field from the source.
 */
package com.norletor.cwbdocumentapi;

public class ImageBrush implements Brush {
    String _identifier;
    float _width;
    float _height;
    ImageFillStyle _fillStyle;
    /**
     * A boxed Boolean, so the five-argument constructor can store null. isBGRAFormat then returns
     * null.
     */
    Boolean _BGRAFormat;

    /**
     * The four-argument form always passes false for the BGRA flag.
     */
    public ImageBrush(String identifier, float width, float height, ImageFillStyle fillStyle) {
        this(identifier, width, height, fillStyle, false);
    }

    public ImageBrush(String identifier,
                      float width,
                      float height,
                      ImageFillStyle fillStyle,
                      Boolean BGRAFormat) {
        _identifier = identifier;
        _width = width;
        _height = height;
        _fillStyle = fillStyle;
        _BGRAFormat = BGRAFormat;
    }

    public ImageBrush(ImageBrush other) {
        _identifier = other._identifier;
        _width = other._width;
        _height = other._height;
        _fillStyle = other._fillStyle;
        _BGRAFormat = other._BGRAFormat;
    }

    public String identifier() {
        return _identifier;
    }

    public float width() {
        return _width;
    }

    public float height() {
        return _height;
    }

    public ImageFillStyle fillStyle() {
        return _fillStyle;
    }

    public Boolean isBGRAFormat() {
        return _BGRAFormat;
    }

    @Override
    public Brush makeCopy() {
        return new ImageBrush(this);
    }
}
