/*
 * Controls a floating status indicator: visibility, ARGB color, radius and bottom-right margin in
 * pixels, plus its screen-space rectangle and a hit test.
 */
package com.norletor.enw.whiteboardlite;

import android.graphics.RectF;

public interface IFloatingStatusIndicator
{
    void   setVisibility            (boolean visible);
    void   setColor                 (int argb_color);
    RectF  getRectInScreenCoordinate();
    boolean hitTest(float screen_x, float screen_y);
    void setRadius(int radius_in_pixels);
    void setBottomRightMargin(int margin_in_pixels);
}
