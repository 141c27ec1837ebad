/*
 * Holds a translation, a scale, a rotation in radians, separate rotation and scale pivot points,
 * and a SparseTransformType. The type-only constructor keeps the identity defaults: no
 * translation, scale 1, no rotation, and both pivots from CenterPoint.getInstance().
 */
package com.norletor.smartgraphictypes;

public class SparseTransform implements Transform {
    private float _translationX = 0.0f;
    private float _translationY = 0.0f;
    private float _scaleX = 1.0f;
    private float _scaleY = 1.0f;
    private float _rotationRadians = 0.0f;
    /**
     * Field initialisers run before either constructor body, so the full constructor overwrites
     * these values.
     */
    private Point _rotationPoint = CenterPoint.getInstance();
    private Point _scalePoint = CenterPoint.getInstance();
    private SparseTransformType _type;

    public SparseTransform(float translationX, float translationY, float scaleX, float scaleY,
                           float rotationRadians, Point rotationPoint, Point scalePoint,
                           SparseTransformType type) {
        _translationX = translationX;
        _translationY = translationY;
        _scaleX = scaleX;
        _scaleY = scaleY;
        _rotationRadians = rotationRadians;
        // Pivots are stored as given, including null.
        _rotationPoint = rotationPoint;
        _scalePoint = scalePoint;
        _type = type;
    }

    public SparseTransform(SparseTransformType type) {
        _type = type;
    }

    public float getTranslationX() { return _translationX; }
    public float getTranslationY() {
        return _translationY;
    }
    public float getScaleX() {
        return _scaleX;
    }
    public float getScaleY() {
        return _scaleY;
    }
    public float getRotationRadians() {
        return _rotationRadians;
    }
    public Point getRotationPoint() {
        return _rotationPoint;
    }
    public Point getScalePoint() {return _scalePoint;}
    public SparseTransformType getType() {
        return _type;
    }

    /**
     * Copies the numbers, but the copy refers to the same Point objects as the original.
     */
    public Transform makeCopy() {
        return new SparseTransform(_translationX, _translationY, _scaleX, _scaleY,
                _rotationRadians, _rotationPoint, _scalePoint, _type);
    }
}
