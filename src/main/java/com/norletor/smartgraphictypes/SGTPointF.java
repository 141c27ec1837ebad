package com.norletor.smartgraphictypes;

import android.graphics.PointF;

/**
 * Simple wrapper type around android.graphics.PointF.
 */
public class SGTPointF extends PointF implements Point {

}
