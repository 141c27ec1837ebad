/*
 * Read-only access to one pointer event and its batched history, with getters named mostly as in
 * android.view.MotionEvent plus hardware tool getters. Pointer getters take a pointer index from 0
 * to getPointerCount() minus one, not a pointer id; getPointerId converts an index to its id.
 * Historical getters take a pos below getHistorySize(), and getHistoricalEventTime gives that
 * sample's time.
 */
package com.norletor.bindings.whiteboard;

/**
 * The parts of a MotionEvent that TouchEvent.Convert reads, pointer getters by pointer index.
 */
public interface IMotionEventAdapter
{
    int getPointerCount();
    int getPointerId(int pointerIndex);
    /**
     * As in MotionEvent, the index of the pointer that a pointer-down or pointer-up masked action
     * refers to.
     */
    int getActionIndex();
    int getActionMasked();
    long getEventTime();
    int getHistorySize();
    long getHistoricalEventTime(int pos);
    float getX(int pointerIndex);
    float getY(int pointerIndex);
    float getPressure(int pointerIndex);
    float getOrientation(int pointerIndex);
    float getTouchMajor(int pointerIndex);
    float getTouchMinor(int pointerIndex);
    float getContactDiameter(int pointerIndex);
    float getHistoricalX(int pointerIndex, int pos);
    float getHistoricalY(int pointerIndex, int pos);
    float getHistoricalPressure(int pointerIndex, int pos);
    float getHistoricalOrientation(int pointerIndex, int pos);
    float getHistoricalTouchMajor(int pointerIndex, int pos);
    float getHistoricalTouchMinor(int pointerIndex, int pos);
    float getHistoricalContactDiameter(int pointerIndex, int pos);
    int getToolType(int pointerIndex);
    int getHardwareToolType(int pointerIndex);
    int getHardwareToolPreferredColorIndex(int pointerIndex);
    int getHardwareToolSenseToolVendorId(int pointerIndex);
    int getHardwareToolSenseToolProductId(int pointerIndex);
    byte[] getHardwareToolSenseToolBlob(int pointerIndex);
}
