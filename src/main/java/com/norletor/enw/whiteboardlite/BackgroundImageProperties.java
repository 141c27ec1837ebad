/*
 * Holds a background bitmap, its opacity and an optional blending color, with getters only and no
 * setters.
 */
package com.norletor.enw.whiteboardlite;

import android.graphics.Bitmap;

public class BackgroundImageProperties
{
    /**
     * Keeps the defaults: no image, opacity 1.0f and no blending color.
     */
    public  BackgroundImageProperties() {}

    public BackgroundImageProperties(Bitmap image,
                                     float   opacity)
    {
        _image          = image;
        _opacity        = opacity;
        _blending_color = null;
    }

    public BackgroundImageProperties(Bitmap  image,
                                     float   opacity,
                                     Integer blending_color)
    {
        _image          = image;
        _opacity        = opacity;
        _blending_color = blending_color;
    }

    public Bitmap  getImage()         { return _image;          }
    public float   getOpacity()       { return _opacity;        }
    public Integer getBlendingColor() { return _blending_color; }

    private Bitmap  _image          = null;
    private float   _opacity        = 1.0f;
    /**
     * Boxed Integer so null can mean no blending color; the two-argument constructor sets it to
     * null explicitly.
     */
    private Integer _blending_color = null;
}
