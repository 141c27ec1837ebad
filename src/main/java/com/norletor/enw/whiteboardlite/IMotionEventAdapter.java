/*
 * Read-only view of a touch event in the shape of Android's MotionEvent, indexed by pointer index,
 * with batched history samples and hardware tool type and preferred color fields added.
 */
package com.norletor.enw.whiteboardlite;

interface IMotionEventAdapter
{
    int   getPointerCount();
    int   getPointerId(int pointer_index);
    int   getActionIndex();

    float getX(int pointer_index);
    float getY(int pointer_index);
    float getPressure(int pointer_index);

    int   getHistorySize();
    long  getEventTime();
    /**
     * The historical getters take a history position alongside the pointer index, bounded by
     * getHistorySize().
     */
    long  getHistoricalEventTime(int pos);
    float getHistoricalX(int pointer_index, int pos);
    float getHistoricalY(int pointer_index, int pos);

    int   getToolType(int pointer_index);

    float getContactDiameter(int pointer_index);
    float getOrientation(int pointer_index);
    float getTouchMajor(int pointer_index);
    float getTouchMinor(int pointer_index);

    int   getHardwareToolType(int pointer_index);
    int   getHardwareToolPreferredColorIndex(int pointer_index);

    int   getActionMasked();
}
