/*
 * Holds a batch of touch samples as parallel arrays, one slot per sample, for handing to the
 * whiteboard. Convert flattens an IMotionEventAdapter, including its batched history, into such a
 * batch, and can replace pointer ids, tool types and hardware tool data with override values.
 * updatePointAtPosition fills most arrays for a slot, while Convert writes pressure, orientation
 * and the touch axes directly. convertToSpaceDelimitedStringArray renders each slot as a line of
 * text.
 */
package com.norletor.enw.whiteboardlite;

import android.view.MotionEvent;

public class WhiteboardTouchEvent 
{
	/**
	 * Marker values that the short updatePointAtPosition overload writes when no hardware tool
	 * data is known.
	 */
	public static final int NO_HARDWARE_TOOLTYPE = -1;
	
	public static final int NO_PREFERRED_COLOR_INDEX = 255;

	public int[] pointerId;
	public float[] x;
	public float[] y;
	public float[] pressure;
	public long[] time;
	public int[] action;
	public int[] toolType;
	public float[] contactDiameter;
	public int[] hardwareToolType;
	public int[] hardwarePreferredToolColorIndex;
	public float[] orientation_in_rad;
	public float[] touchAxisMajor;
	public float[] touchAxisMinor;

	/**
	 * Counts samples, not pointers. After Convert this is history steps times pointers plus the
	 * current points.
	 */
	public int contactCount()
	{
		return x.length;
	}

    /**
     * Every array gets the same length, so one index addresses one sample across all of them.
     */
    public WhiteboardTouchEvent(int length) 
    {
    	 x = new float[length];
    	 y = new float[length];
    	 pointerId = new int[length];
    	 time = new long[length];
    	 action = new int[length];
    	 toolType = new int[length];
    	 contactDiameter = new float[length];	
    	 hardwareToolType = new int[length];
    	 hardwarePreferredToolColorIndex = new int[length];
    	 orientation_in_rad = new float[length];	
    	 touchAxisMajor = new float[length];	
    	 touchAxisMinor = new float[length];
    	 pressure = new float[length];
    }

	public void updatePointAtPosition(int position, float x,
			float y, int pointerId, long time, int action, int toolType,
			float contactDiameterInPixels) 
	{
		updatePointAtPosition(position, x, y, pointerId, time, action, toolType, NO_HARDWARE_TOOLTYPE, NO_PREFERRED_COLOR_INDEX, contactDiameterInPixels);
	}

	public void updatePointAtPosition(int position, float x,
			float y, 
			int pointerId, 
			long time, int action, 
			int toolType, 
			int hardwareToolType, 
			int hardwarePreferredColorIndex, 
			float contactDiameterInPixels)
	{
			// Only Java's own bounds check applies: a position outside 0..length-1 throws
			// ArrayIndexOutOfBoundsException. Pressure, orientation and the touch axes are left
			// untouched here.
			this.x[position] = x;
			this.y[position] = y;
			this.pointerId[position] = pointerId;
			this.time[position] = time;
			this.action[position] = action;
			this.toolType[position] = toolType;
			this.contactDiameter[position] = contactDiameterInPixels;
			this.hardwareToolType[position] = hardwareToolType;
			this.hardwarePreferredToolColorIndex[position] = hardwarePreferredColorIndex;
	}
	
	public String[] convertToSpaceDelimitedStringArray()
	{
		// Each slot becomes nine space-separated fields, for example "3 10.5 20.0 1000 MOVE FINGER
		// 4.0 -1 255". Pressure, orientation and the touch axes are not included.
		String[] outputs = new String[x.length];
		for ( int i = 0; i < x.length; i ++)
		{
			outputs[i] = Integer.toString(pointerId[i]) + " " +
					Float.toString(x[i]) + " " +
					Float.toString(y[i]) + " " +
					Long.toString(time[i]) + " " +
					mapActionToString(action[i]) + " " +
					mapToolTypeToString(toolType[i]) + " " +
					Float.toString(contactDiameter[i]) + " " + 
					Integer.toString(hardwareToolType[i]) + " " +
					Integer.toString(hardwarePreferredToolColorIndex[i]);
		}
		return outputs;
	}
	
	private String mapActionToString(int action) {
		switch(action)
		{
		case MotionEvent.ACTION_DOWN:
			return "DOWN";
		case MotionEvent.ACTION_MOVE:
			return "MOVE";
		case MotionEvent.ACTION_UP:
			return "UP";
		case MotionEvent.ACTION_POINTER_DOWN:
			return "POINTER_DOWN";
		case MotionEvent.ACTION_POINTER_UP:
			return "POINTER_UP";
		// Any other masked action, for example ACTION_CANCEL, prints as UNKNOWN.
		default:
			return "UNKNOWN";
		}
	}

	private String mapToolTypeToString(int toolType) {
		switch(toolType)
		{
		case MotionEvent.TOOL_TYPE_FINGER:
			return "FINGER";
		case MotionEvent.TOOL_TYPE_MOUSE:
			return "MOUSE";
		case MotionEvent.TOOL_TYPE_STYLUS:
			return "STYLUS";
		case MotionEvent.TOOL_TYPE_ERASER:
			return "ERASER";
		default:
			return "UNKNOWN";
		}
	}
	
	public static WhiteboardTouchEvent Convert(IMotionEventAdapter event,
			boolean isToolOverride,
			int overridePointerId,
			int overrideTool,
			boolean isHardwareToolOverride,
			int overrideHardwareToolType,
			int overrideHardwarePreferredColorIndex )
	{
		final int history = event.getHistorySize();
		final int contactCount = event.getPointerCount();
		int pointCount = contactCount;
		// A pointer down or up reports only the pointer that changed, so the current part shrinks
		// to one slot.
		if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
				|| event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
			pointCount = 1;
		// Example: 2 pointers with 3 history steps on a MOVE give 2 + 3*2 = 8 slots. A POINTER_UP
		// with 2 pointers and 1 history step gives 1 + 1*2 = 3 slots.
		int totalCoords = pointCount + (history * contactCount);
		WhiteboardTouchEvent touchData = new WhiteboardTouchEvent(totalCoords);

		// eventIndex advances through the history slots in time-step order, pointer by pointer
		// within each step. Every history sample is labelled ACTION_MOVE, whatever the event's own
		// action is.
		int eventIndex = 0;
		// push history values
		for (int i = 0; i < history; i++) 
		{
			long eventTimeInMs = event.getHistoricalEventTime(i);
			for (int j = 0; j < contactCount; j++)
			{
				// With isToolOverride, every sample on every pointer gets overrideTool and
				// overridePointerId. isHardwareToolOverride separately replaces the hardware tool
				// type and the color index.
				int toolType = isToolOverride ? overrideTool : event.getToolType(j);
				int hardwareToolType = isHardwareToolOverride ? overrideHardwareToolType : event.getHardwareToolType(j);
				int hardwareToolPreferredColorIndex = isHardwareToolOverride ? overrideHardwarePreferredColorIndex : event.getHardwareToolPreferredColorIndex(j);
				touchData.updatePointAtPosition(eventIndex,
						event.getHistoricalX(j,i),
						event.getHistoricalY(j,i),
						isToolOverride ? overridePointerId : event.getPointerId(j),
						eventTimeInMs,
						MotionEvent.ACTION_MOVE, //pushing frequency to MOVE to maintain the event history.
						toolType,
						hardwareToolType,
						hardwareToolPreferredColorIndex,
						event.getContactDiameter(j));
				touchData.orientation_in_rad[eventIndex] = event.getOrientation(j);
				touchData.pressure[eventIndex] = event.getPressure(j);
				touchData.touchAxisMajor[eventIndex] = event.getTouchMajor(j);
				touchData.touchAxisMinor[eventIndex] = event.getTouchMinor(j);
				eventIndex++;
			}
		}


		final long timeInMs = event.getEventTime();
		final int action = event.getActionMasked();
			
		// push action values
		if (pointCount == 1) // on pointer down/up events only process the active point.
		{
			// This branch also runs for any action when only one pointer is present, since
			// pointCount then equals 1. It writes the final slot without advancing eventIndex.
			final int actionId = event.getActionIndex();
			final int toolType = isToolOverride ? overrideTool : event.getToolType(actionId);
			int hardwareToolType = isHardwareToolOverride ? overrideHardwareToolType : event.getHardwareToolType(actionId);
			int hardwareToolPreferredColorIndex = isHardwareToolOverride ? overrideHardwarePreferredColorIndex : event.getHardwareToolPreferredColorIndex(actionId);

			touchData.updatePointAtPosition(eventIndex,
					event.getX(actionId),
					event.getY(actionId),
					isToolOverride ? overridePointerId :event.getPointerId(actionId),
					timeInMs,
					action,
					toolType,
					hardwareToolType,
					hardwareToolPreferredColorIndex,
					event.getContactDiameter(actionId));
		
			touchData.orientation_in_rad[eventIndex] = event.getOrientation(actionId);
			touchData.pressure[eventIndex] = event.getPressure(actionId);
			touchData.touchAxisMajor[eventIndex] = event.getTouchMajor(actionId);
			touchData.touchAxisMinor[eventIndex] = event.getTouchMinor(actionId);
		} else {
			// Otherwise every pointer gets its own slot, carrying the event's masked action and
			// time.
			for (int i= 0; i < contactCount; i++)
			{
				touchData.updatePointAtPosition(eventIndex,
						event.getX(i),
						event.getY(i),
						isToolOverride ? overridePointerId : event.getPointerId(i),
						timeInMs,
						action,
						isToolOverride? overrideTool : event.getToolType(i),
						isHardwareToolOverride ? overrideHardwareToolType : event.getHardwareToolType(i),
						isHardwareToolOverride ? overrideHardwarePreferredColorIndex : event.getHardwareToolPreferredColorIndex(i),
						event.getContactDiameter(i));
			
			touchData.orientation_in_rad[eventIndex] = event.getOrientation(i);
			touchData.pressure[eventIndex] = event.getPressure(i);
			touchData.touchAxisMajor[eventIndex] = event.getTouchMajor(i);
			touchData.touchAxisMinor[eventIndex] = event.getTouchMinor(i);
				eventIndex++;
			}
		}

		return touchData;
	}
}
