/*
 * Holds a rotation, a per-axis scale and a translation as plain values, with the rotation angle's
 * unit given by the RotationType. Nothing is applied here; makeCopy returns a new instance with
 * the same values.
 */
package com.norletor.smartgraphictypes;

public class RSTTransform implements Transform {
    private RotationType _rotationType;
    private double _rotationAngle;
    private double _scaleSX;
    private double _scaleSY;
    private double _translationX;
    private double _translationY;

    public RSTTransform (RotationType rotationType, double rotationAngle, double scaleSX, double scaleSY,
                         double translationX, double translationY) {
        _rotationType = rotationType;
        _rotationAngle = rotationAngle;
        _scaleSX = scaleSX;
        _scaleSY = scaleSY;
        _translationX = translationX;
        _translationY = translationY;
    }

    public double getTranslationX() {
        return _translationX;
    }
    public double getTranslationY() {
        return _translationY;
    }
    public double getScaleX() {
        return _scaleSX;
    }
    public double getScaleY() {
        return _scaleSY;
    }
    public double getRotation() {
        return _rotationAngle;
    }
    public RotationType getRotationType() {
        return _rotationType;
    }

    /**
     * The fields are primitives plus an enum, so the copy shares no mutable state with the
     * original.
     */
    public Transform makeCopy() {
        return new RSTTransform(_rotationType, _rotationAngle, _scaleSX, _scaleSY, _translationX, _translationY);
    }
}
