/*
 * A gradient brush that adds start and end alpha values to the inherited two colors and gradient
 * type. makeCopy goes through the copy constructor, which copies both alphas after super(other)
 * handles the colors.
 */
package com.norletor.cwbdocumentapi;

public class GradientAlphaBrush extends GradientBrush {
    float _alphaFrom;
    float _alphaTo;

    public GradientAlphaBrush(int color1,
                              int color2,
                              GradientType gradientType,
                              float alphaFrom,
                              float alphaTo) {
        super(color1, color2, gradientType);
        _alphaFrom = alphaFrom;
        _alphaTo = alphaTo;
    }

    public GradientAlphaBrush(GradientAlphaBrush other) {
        super(other);
        _alphaFrom = other._alphaFrom;
        _alphaTo = other._alphaTo;
    }

    public float alpha_From() {
        return _alphaFrom;
    }

    public float alpha_To() {
        return _alphaTo;
    }

    @Override
    public Brush makeCopy() {
        return new GradientAlphaBrush(this);
    }

}
