/*
 * Holds the parameters of a transform built from translation, scale and rotation, with separate
 * rotation and scale centers and a type tag. Values are set by a constructor and only read
 * afterwards.
 */
package com.norletor.bindings.smartgraphictypes;

import com.norletor.smartgraphictypes.CenterPoint;
import com.norletor.smartgraphictypes.Point;
import com.norletor.smartgraphictypes.SparseTransformType;
import com.norletor.smartgraphictypes.Transform;

public class SparseTransform implements Transform {

    public SparseTransform(float tx, float ty, float sx, float sy, float angle, Point rotateCenter, Point scaleCenter, SparseTransformType type) {
        this._translationX = tx;
        this._translationY = ty;
        this._scaleX = sx;
        this._scaleY = sy;
        this._rotationRadians = angle;
        this._rotationPoint = rotateCenter;
        this._scalePoint = scaleCenter;
        this._type = type;
    }
    
    /**
     * Leaves every value at its field default: no translation, scale 1 on both axes, zero
     * rotation, and the CenterPoint instance as both centers.
     */
    public SparseTransform (SparseTransformType type) {
        this._type = type;
    }
    
    public float getTranslationX() {
        return _translationX;
    }
    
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
    
    public Point getScalePoint() {
        return _scalePoint;
    }

    public SparseTransformType getType() {
        return _type;
    }
    
    /**
     * The copy gets equal numbers but the same Point and type references, so the two transforms
     * share their center objects rather than duplicating them.
     */
    public Transform makeCopy() {
        return new SparseTransform(_translationX, _translationY, _scaleX, _scaleY, _rotationRadians, _rotationPoint, _scalePoint, _type);
    }
    
    private float _translationX = 0;
    private float _translationY = 0;
    private float _scaleX = 1.0f;
    private float _scaleY = 1.0f;
    private float _rotationRadians = 0;
    private Point _rotationPoint = CenterPoint.getInstance();
    private Point _scalePoint = CenterPoint.getInstance();
    /**
     * This null is always overwritten, because both constructors assign the type after the field
     * initializers have run.
     */
    private SparseTransformType _type = null;
}
