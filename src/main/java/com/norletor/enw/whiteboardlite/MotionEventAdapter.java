/*
 * Adapts an Android MotionEvent to IMotionEventAdapter, and most getters pass straight through to
 * the event. setMotionEvent must be called before any getter, and the eraser-size setters return
 * this so calls can be chained. The contact diameter is clamped between the eraser bounds. The
 * hardware tool type and preferred colour index are read by filling a reused pointer-properties
 * object that a board-specific wrapper then reads.
 */
package com.norletor.enw.whiteboardlite;

import android.view.MotionEvent;

import com.norletor.boardtoolid.PointerProperties;

public class MotionEventAdapter implements IMotionEventAdapter {

    /**
     * Allocates fresh pointer-property objects for each event. _boardPointerProps wraps
     * _pointerProps, so the wrapper's getters see whatever getPointerProperties later writes into
     * _pointerProps.
     */
    public MotionEventAdapter setMotionEvent(MotionEvent motionEvent) {
        _motionEvent = motionEvent;
        _pointerProps = new MotionEvent.PointerProperties();
        _boardPointerProps = new PointerProperties(_pointerProps);
        return this;
    }

    public MotionEventAdapter setMinimumEraserSize(float minimumEraserSize)
    {
        _minimumEraserSize = minimumEraserSize;
        return this;
    }

    public MotionEventAdapter setMaximumEraserSize(float maximumEraserSize)
    {
        _maximumEraserSize = maximumEraserSize;
        return this;
    }
    @Override
    public int getHistorySize() {
        return _motionEvent.getHistorySize();
    }

    @Override
    public int getPointerCount() {
        return _motionEvent.getPointerCount();
    }

    @Override
    public long getHistoricalEventTime(int historyPos) {
        return _motionEvent.getHistoricalEventTime(historyPos);
    }

    @Override
    public float getHistoricalX(int pointerIndex, int historyPos) {
        return _motionEvent.getHistoricalX(pointerIndex, historyPos);
    }

    @Override
    public float getHistoricalY(int pointerIndex, int historyPos) {
        return _motionEvent.getHistoricalY(pointerIndex, historyPos);
    }

    @Override
    public int getPointerId(int pointerIndex) {
        return _motionEvent.getPointerId(pointerIndex);
    }

    @Override
    public float getX(int pointerIndex) {
        return _motionEvent.getX(pointerIndex);
    }

    @Override
    public float getY(int pointerIndex) {
        return _motionEvent.getY(pointerIndex);
    }

    @Override
    public int getToolType(int pointerIndex) {
        return _motionEvent.getToolType(pointerIndex);
    }

    @Override
    public long getEventTime() {
        return _motionEvent.getEventTime();
    }

    @Override
    public int getActionMasked() {
        return _motionEvent.getActionMasked();
    }

    @Override
    public int getActionIndex() {
        return _motionEvent.getActionIndex();
    }

    /**
     * Takes the larger touch axis, raises it to the minimum, then caps it at the maximum. With the
     * defaults 10 and 600: major 4 and minor 3 give 10; 250 and 300 give 300; 700 gives 600. If
     * the minimum exceeds the maximum, the result is always the maximum, because the cap is
     * applied last.
     */
    @Override
    public float getContactDiameter(int pointerIndex) {
        float absMajor = _motionEvent.getTouchMajor(pointerIndex);
        float absMinor = _motionEvent.getTouchMinor(pointerIndex);
        float largestContactAxis = Math.max(absMajor, absMinor);

        float correctedContactDiameter = Math.max(largestContactAxis, _minimumEraserSize);
        return Math.min(correctedContactDiameter, _maximumEraserSize);
    }

    /**
     * Each call overwrites the shared properties object, so the wrapper's values describe only the
     * pointer queried last.
     */
    @Override
    public int getHardwareToolType(int pointerIndex) {
        _motionEvent.getPointerProperties(pointerIndex, _pointerProps);
        return _boardPointerProps.getExtendedToolType().getValue();
    }

    @Override
    public int getHardwareToolPreferredColorIndex(int pointerIndex) {
        _motionEvent.getPointerProperties(pointerIndex, _pointerProps);
        return _boardPointerProps.getPreferredToolColorIndex().getValue();
    }

    @Override
    public float getOrientation(int pointerIndex) {
        return _motionEvent.getOrientation(pointerIndex);
    }

    @Override
    public float getTouchMajor(int pointerIndex) {
        return _motionEvent.getTouchMajor(pointerIndex);
    }

    @Override
    public float getTouchMinor(int pointerIndex) {
        return _motionEvent.getTouchMinor(pointerIndex);
    }

    @Override
    public float getPressure(int pointerIndex) {
        return _motionEvent.getPressure(pointerIndex);
    }

    /**
     * Default clamp bounds, in the same units as the event's touch major and minor.
     */
    private float _minimumEraserSize = 10;
    private float _maximumEraserSize = 600;
    private MotionEvent _motionEvent;
    MotionEvent.PointerProperties _pointerProps;
    PointerProperties _boardPointerProps;
}
