/*
 * Exposes pan limits as minimum and maximum PointF coordinates, plus a zoom range Pair and an
 * unbound-workspace flag.
 */
package com.norletor.bindings.whiteboard.settings;

import android.graphics.PointF;
import android.util.Pair;

public interface IPanZoomSettings
{
    public PointF getMinimumPanCoordinate();
    public PointF getMaximumPanCoordinate();

    public Pair<Float, Float> getZoomRange();

    public boolean getUnboundWorkspace();
}
