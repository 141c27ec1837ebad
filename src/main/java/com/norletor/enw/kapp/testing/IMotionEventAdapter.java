package com.norletor.enw.kapp.testing;

// IMotionEventAdapter wraps native Android MotionEvent in a way that
// static-compiled code (including JUnit tests)can emulate and supply
// motion events to the target.
//
// Note:  We don't need to wrap MotionEvent entirely, only the functions we
// need to use to analyze incoming touch events.  Hence the ones exposed here.
//
public interface IMotionEventAdapter {
    int getActionMasked();
    int getToolType(int pointerIndex);
    float getX(int pointerIndex);
    float getY(int pointerIndex);

    int getActionIndex();
    int getPointerCount();
    int getPointerId(int pointerIndex);
    long getEventTime();
    float getContactDiameter(int pointerIndex);

    int getHistorySize();
    long getHistoricalEventTime(int position);
    float getHistoricalX(int pointerIndex, int position);
    float getHistoricalY(int pointerIndex, int position);
}
