/*
 * Holds a batch of touch points in parallel arrays, one slot per point, and builds that batch from
 * an IMotionEventAdapter. Convert sizes the arrays up front, writes the historical move samples
 * first in history-index order, and then writes the current sample or samples, advancing one
 * shared index pos. Tool data come either from the adapter for each pointer or from override
 * values the caller supplies. The ToolSense vendor, product and blob arrays are created lazily,
 * only when a ToolSense point is written. Static flags turn history processing and a simulated
 * tool layout on or off, and convertToSpaceDelimitedStringArray renders each point as one text
 * line.
 */
package com.norletor.bindings.whiteboard;

public class TouchEvent
{
	public int contactCount()
	{
		// Counts every stored point, historical samples included, not only the live contacts;
		// every array built by the constructor has this length.
		return x.length;
	}
	
	public TouchEvent(int pointerCount)
	{
		// Every per-point array except the ToolSense ones gets pointerCount slots, which hold Java
		// defaults (0 or 0.0f) until written; a negative count throws NegativeArraySizeException.
		x = new float[pointerCount];
		y = new float[pointerCount];
		pointerId = new int[pointerCount];
		time = new long[pointerCount];
		action = new int[pointerCount];
		toolType = new int[pointerCount];
		contactDiameter = new float[pointerCount];
		hardwareToolType = new int[pointerCount];
		hardwarePreferredToolColorIndex = new int[pointerCount];
		orientation_in_rad = new float[pointerCount];
		touchAxisMajor = new float[pointerCount];
		touchAxisMinor = new float[pointerCount];
		pressure = new float[pointerCount];
	}

	// Helper function - only allocate these members once a ToolSense point is actually stored,
	// so events without ToolSense tools don't carry them.
	void allocateHardwareToolSenseArrays()
	{
		// An array is reallocated only if it is missing or sized differently from x, so the first
		// ToolSense point of an event allocates the arrays and later points reuse them, keeping
		// earlier entries. Slots of non-ToolSense points stay 0 or null, not the
		// NO_HARDWARE_TOOLSENSE values.
		if(hardwareToolSenseToolVendorId == null || hardwareToolSenseToolVendorId.length != x.length)
			hardwareToolSenseToolVendorId = new int[x.length];
		if(hardwareToolSenseToolProductId == null || hardwareToolSenseToolProductId.length != x.length)
			hardwareToolSenseToolProductId = new int[x.length];
		if(hardwareToolSenseToolBlob == null || hardwareToolSenseToolBlob.length != x.length)
			hardwareToolSenseToolBlob = new byte[x.length][];
	}

	public void updatePointAtPosition(
		int pos,
		float X,
		float Y,
		int PointerId,
		long time_ms,
		int EventType,
		int ToolType,
		float contact_dia)
	{
		// Fills the hardware fields with NO_HARDWARE_TOOLTYPE (-1) and NO_PREFERRED_COLOR_INDEX
		// (255), for callers that have no hardware tool data.
		updatePointAtPosition(pos, X, Y, PointerId, time_ms, EventType, ToolType, 
			NO_HARDWARE_TOOLTYPE, 
			NO_PREFERRED_COLOR_INDEX,
			contact_dia);
	}

	public void updatePointAtPosition(
		int pos,
		float X,
		float Y,
		int PointerId,
		long time_ms,
		int EventType,
		int ToolType,
		int HardwareToolType,
		int HardwarePreferredToolColorIndex,
		float contact_dia)
	{
		// pos must be below contactCount(). Orientation, touch axes, pressure and ToolSense data
		// are not written here, so a slot filled only by this method keeps 0 in those fields.
		x[pos] = X;
		y[pos] = Y;
		pointerId[pos] = PointerId;
		time[pos] = time_ms;
		action[pos] = EventType;
		toolType[pos] = ToolType;
		contactDiameter[pos] = contact_dia;
		hardwareToolType[pos] = HardwareToolType;
		hardwarePreferredToolColorIndex[pos] = HardwarePreferredToolColorIndex;
	}
	
	public float[] x;
	public float[] y;
	public int[] pointerId;
	public long[] time;
	public int[] action;	// values from MotionEvent, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_DOWN, ...
	public int[] toolType;	// values from MotionEvent, MotionEvent.TOOL_TYPE_UNKNOWN, MotionEvent.TOOL_TYPE_FINGER, ...
	public float[] contactDiameter;

	public static final int NO_HARDWARE_TOOLTYPE = -1;
	/**
	 * This value selects the ToolSense path in Convert, where a point gets vendor, product and
	 * blob data instead of a preferred color index.
	 */
	public static final int HARDWARE_TOOLTYPE_TOOLSENSE = 0xFF; // == 255
	public static final int NO_HARDWARE_TOOLSENSE_TOOL_VENDOR_ID = -1;
	public static final int NO_HARDWARE_TOOLSENSE_TOOL_PRODUCT_ID = -1;
	public static final int NO_PREFERRED_COLOR_INDEX = 0xFF;
	public int[] hardwareToolType;	// One of the HARDWARE_TOOLTYPE values, including NO_HARDWARE_TOOLTYPE, HARDWARE_TOOLTYPE_TOOLSENSE, etc.
	/**
	 * Written only for points that are not ToolSense; for a ToolSense point this slot stays 0.
	 */
	public int[] hardwarePreferredToolColorIndex;

	// ToolSense tool data, only set for points whose hardwareToolType == HARDWARE_TOOLTYPE_TOOLSENSE.
	// These stay null until a ToolSense point is stored.
	public int[] hardwareToolSenseToolVendorId;
	public int[] hardwareToolSenseToolProductId;
	public byte[][] hardwareToolSenseToolBlob;

	public float[] orientation_in_rad;
	public float[] touchAxisMajor;
	public float[] touchAxisMinor;
	public float[] pressure;

	static boolean ENABLE_HISTORY_POINT_PROCESSING = true; // when set, historical points of the event are included
	/**
	 * Read by simulateConcurrentHWTools, which Convert calls only for points whose tool data were
	 * overridden.
	 */
	static public boolean SIMULATE_CONCURRENT_HWTOOLS = false;

	/**
	 * Short form with no hardware override, so the hardware tool data come from the adapter for
	 * each pointer.
	 */
	static public TouchEvent Convert(IMotionEventAdapter me, boolean fixedPointerId, int singlePointerId, int singleToolType) { return Convert(me, fixedPointerId, singlePointerId, singleToolType, false, NO_HARDWARE_TOOLTYPE, NO_PREFERRED_COLOR_INDEX, NO_HARDWARE_TOOLSENSE_TOOL_VENDOR_ID, NO_HARDWARE_TOOLSENSE_TOOL_PRODUCT_ID, null);}
	static public TouchEvent Convert(IMotionEventAdapter me, boolean fixedPointerId, 
		int singlePointerId, int singleToolType,
		boolean overrideHwToolData, int hwToolType, int preferredColorIndex, int toolSenseVendorId, int toolSenseProductId, byte[] toolSenseBlob)
	{
		// With history processing off, historySize and numEraserEvents both stay 0 and the event
		// holds only the m current points.
		int historySize = 0;
		if(ENABLE_HISTORY_POINT_PROCESSING)
			historySize = me.getHistorySize();

		// number of current contact points in the event
		int pointerCount = me.getPointerCount();
		int m = pointerCount;
		// On pointer down or pointer up events, only the changing pointer is sent out.
		if( me.getActionMasked() == 6 /* ACTION_POINTER_UP */ || 
			me.getActionMasked() == 5 /* ACTION_POINTER_DOWN */	)
			m = 1;

		int numEraserEvents = 0;
		// Count the eraser pointers, whose historical points are dropped below.
		if(ENABLE_HISTORY_POINT_PROCESSING)
		{
			for(int pointer = 0; pointer < pointerCount; pointer++)
			{
				int toolType = me.getToolType(pointer);
				if(toolType == 4 /* TOOL_TYPE_ERASER */)
				{
					numEraserEvents++;
				}
			}
		}
		// For example, a move with 3 pointers, one of them an eraser, and 4 history samples gives
		// m = 3, so the size is 3 + (3-1)*4 = 11 slots: the history loop fills 8 and the current
		// sample fills 3. A pointer-down with 2 pointers and no history gives 1 slot.
		TouchEvent touchEvent = new TouchEvent(m + (pointerCount-numEraserEvents)*historySize);

		// This is the array index in TouchEvent, starting at 0 for the first point
		int pos = 0;

		// Add historical points, for ACTION_MOVE events
		for (int h = 0; h < historySize; h++)
		{
			// All pointers in one history sample share that sample's time, and every historical
			// point is stored as a move.
			long time = me.getHistoricalEventTime(h);
			for (int pointer = 0; pointer < pointerCount; pointer++) 
			{
				int toolType = me.getToolType(pointer);

				// drop historical points of eraser pointers
				if(toolType == 4 /* TOOL_TYPE_ERASER */)
					continue;

				// pos advances separately from h and pointer because skipped erasers must leave no
				// gap in the arrays.
				touchEvent.x[pos] = me.getHistoricalX(pointer, h);
				touchEvent.y[pos] = (me.getHistoricalY(pointer, h));
				touchEvent.time[pos] = time;
				touchEvent.action[pos] = 2 /* ACTION_MOVE */;
						
				touchEvent.contactDiameter[pos] = me.getHistoricalContactDiameter(pointer, h);

				touchEvent.orientation_in_rad[pos] = me.getHistoricalOrientation(pointer, h);
				touchEvent.touchAxisMajor[pos] = me.getHistoricalTouchMajor(pointer, h);
				touchEvent.touchAxisMinor[pos] = me.getHistoricalTouchMinor(pointer, h);
				touchEvent.pressure[pos] = me.getHistoricalPressure(pointer, h);

				// fixedPointerId replaces only the id and tool type; the eraser filter above and
				// the hardware lookup below still use the adapter's real tool type and pointer.
				if(fixedPointerId)
				{
					touchEvent.pointerId[pos] = singlePointerId;
					touchEvent.toolType[pos] = singleToolType;
				}
				else
				{
					touchEvent.pointerId[pos] = me.getPointerId(pointer);
					touchEvent.toolType[pos] = toolType;
				}

				// With an override, every point gets the caller's hardware values, and each
				// ToolSense point gets the same blob reference, before passing through
				// simulateConcurrentHWTools.
				if(overrideHwToolData)
				{
					touchEvent.hardwareToolType[pos] = hwToolType;
					if(hwToolType != HARDWARE_TOOLTYPE_TOOLSENSE)
					{
						touchEvent.hardwarePreferredToolColorIndex[pos] = preferredColorIndex;
					}
					else
					{
						touchEvent.allocateHardwareToolSenseArrays();
						touchEvent.hardwareToolSenseToolVendorId[pos] = toolSenseVendorId;
						touchEvent.hardwareToolSenseToolProductId[pos] = toolSenseProductId;
						touchEvent.hardwareToolSenseToolBlob[pos] = toolSenseBlob;
					}
					touchEvent.simulateConcurrentHWTools(pos);
				}
				else
				{
					// Without an override, a ToolSense pointer takes its vendor, product and blob
					// from the adapter and skips the color index; any other pointer takes only the
					// color index.
					int hardwareToolType = me.getHardwareToolType(pointer);
					touchEvent.hardwareToolType[pos] = hardwareToolType;
					if(hardwareToolType != HARDWARE_TOOLTYPE_TOOLSENSE)
					{
						touchEvent.hardwarePreferredToolColorIndex[pos] = me.getHardwareToolPreferredColorIndex(pointer);
					}
					else
					{
						touchEvent.allocateHardwareToolSenseArrays();
						touchEvent.hardwareToolSenseToolVendorId[pos] = me.getHardwareToolSenseToolVendorId(pointer);
						touchEvent.hardwareToolSenseToolProductId[pos] = me.getHardwareToolSenseToolProductId(pointer);
						touchEvent.hardwareToolSenseToolBlob[pos] = me.getHardwareToolSenseToolBlob(pointer);
					}
				}
				pos++;
			} // all pointers in current history point
		} // all history points

		// event time for current move
		long eventTime = me.getEventTime();

		// m is 1 for a pointer up or pointer down, and also for any event with a single pointer.
		// The one point then comes from the index getActionIndex reports and keeps the event's own
		// action.
		if( m==1 )
		{
			int pointerIndex = me.getActionIndex();
			touchEvent.x[pos] = me.getX(pointerIndex);
			touchEvent.y[pos] = (me.getY(pointerIndex));
			touchEvent.time[pos] = eventTime;
			touchEvent.action[pos] = me.getActionMasked();		
			touchEvent.contactDiameter[pos] = me.getContactDiameter(pointerIndex);

			touchEvent.orientation_in_rad[pos] = me.getOrientation(pointerIndex);
			touchEvent.touchAxisMajor[pos] = me.getTouchMajor(pointerIndex);
			touchEvent.touchAxisMinor[pos] = me.getTouchMinor(pointerIndex);
			touchEvent.pressure[pos] = me.getPressure(pointerIndex);

			if(fixedPointerId)
			{
				touchEvent.pointerId[pos] = singlePointerId;
				touchEvent.toolType[pos] = singleToolType;
			}
			else
			{
				touchEvent.pointerId[pos] = me.getPointerId(pointerIndex);
				touchEvent.toolType[pos] = me.getToolType(pointerIndex);
			}

			if(overrideHwToolData)
			{
				touchEvent.hardwareToolType[pos] = hwToolType;
				if(hwToolType != HARDWARE_TOOLTYPE_TOOLSENSE)
				{
					touchEvent.hardwarePreferredToolColorIndex[pos] = preferredColorIndex;
				}
				else
				{
					touchEvent.allocateHardwareToolSenseArrays();
					touchEvent.hardwareToolSenseToolVendorId[pos] = toolSenseVendorId;
					touchEvent.hardwareToolSenseToolProductId[pos] = toolSenseProductId;
					touchEvent.hardwareToolSenseToolBlob[pos] = toolSenseBlob;
				}
				touchEvent.simulateConcurrentHWTools(pos);
			}
			else
			{
				int hwToolTypeByIndex = me.getHardwareToolType(pointerIndex);

				touchEvent.hardwareToolType[pos] = hwToolTypeByIndex;
				if(hwToolTypeByIndex != HARDWARE_TOOLTYPE_TOOLSENSE)
				{
					touchEvent.hardwarePreferredToolColorIndex[pos] = me.getHardwareToolPreferredColorIndex(pointerIndex);
				}
				else
				{
					touchEvent.allocateHardwareToolSenseArrays();
					touchEvent.hardwareToolSenseToolVendorId[pos] = me.getHardwareToolSenseToolVendorId(pointerIndex);
					touchEvent.hardwareToolSenseToolProductId[pos] = me.getHardwareToolSenseToolProductId(pointerIndex);
					touchEvent.hardwareToolSenseToolBlob[pos] = me.getHardwareToolSenseToolBlob(pointerIndex);
				}				
			}
		}
		else
		{
			// Here m equals pointerCount, so every current pointer, erasers included, is added
			// with the event's action and time.
			for(int pointerIndex = 0; pointerIndex < m; pointerIndex++)
			{
				touchEvent.x[pos] = me.getX(pointerIndex);
				touchEvent.y[pos] = (me.getY(pointerIndex));
				touchEvent.time[pos] = eventTime;
				touchEvent.action[pos] = me.getActionMasked();
				touchEvent.contactDiameter[pos] = me.getContactDiameter(pointerIndex);

				touchEvent.orientation_in_rad[pos] = me.getOrientation(pointerIndex);
				touchEvent.touchAxisMajor[pos] = me.getTouchMajor(pointerIndex);				
				touchEvent.touchAxisMinor[pos] = me.getTouchMinor(pointerIndex);
				touchEvent.pressure[pos] = me.getPressure(pointerIndex);

				if(fixedPointerId)
				{
					touchEvent.pointerId[pos] = singlePointerId;
					touchEvent.toolType[pos] = singleToolType;
				}
				else
				{
					touchEvent.pointerId[pos] = me.getPointerId(pointerIndex);
					touchEvent.toolType[pos] = me.getToolType(pointerIndex);
				}

				if(overrideHwToolData)
				{
					touchEvent.hardwareToolType[pos] = hwToolType;
					if(hwToolType != HARDWARE_TOOLTYPE_TOOLSENSE)
					{
						touchEvent.hardwarePreferredToolColorIndex[pos] = preferredColorIndex;
					}
					else
					{
						touchEvent.allocateHardwareToolSenseArrays();
						touchEvent.hardwareToolSenseToolVendorId[pos] = toolSenseVendorId;
						touchEvent.hardwareToolSenseToolProductId[pos] = toolSenseProductId;
						touchEvent.hardwareToolSenseToolBlob[pos] = toolSenseBlob;
					}
					touchEvent.simulateConcurrentHWTools(pos);
				}
				else
				{
					int hwToolTypeByIndex = me.getHardwareToolType(pointerIndex);

					touchEvent.hardwareToolType[pos] = hwToolTypeByIndex;
					if(hwToolTypeByIndex != HARDWARE_TOOLTYPE_TOOLSENSE)
					{
						touchEvent.hardwarePreferredToolColorIndex[pos] = me.getHardwareToolPreferredColorIndex(pointerIndex);
					}
					else
					{
						touchEvent.allocateHardwareToolSenseArrays();
						touchEvent.hardwareToolSenseToolVendorId[pos] = me.getHardwareToolSenseToolVendorId(pointerIndex);
						touchEvent.hardwareToolSenseToolProductId[pos] = me.getHardwareToolSenseToolProductId(pointerIndex);
						touchEvent.hardwareToolSenseToolBlob[pos] = me.getHardwareToolSenseToolBlob(pointerIndex);
					}
				}
				pos++;
			}
		}

		return touchEvent;
	} // convert
	
	// Testing aid: when enabled, overrides the tool data of a point with simulated hardware tools,
	// an eraser on the left part of the screen and a pen on the right.
	void simulateConcurrentHWTools(int pointIndex)
	{
		// Returns at once unless the static flag is set, so by default the override values stay as
		// written.
		if(!SIMULATE_CONCURRENT_HWTOOLS)
			return;

		float x_pos = x[pointIndex];
		// The split is inclusive: a point at x 1000.0 takes the eraser branch and one at 1000.5
		// the pen branch. Only the pen branch also overwrites the color index.
		if(x_pos <= 1000.0f)
		{
			toolType[pointIndex] = 4 /* TOOL_TYPE_ERASER */;
			hardwareToolType[pointIndex] = 2;
			// HW tool size width/height
			touchAxisMajor[pointIndex] = 60.0f;
			touchAxisMinor[pointIndex] = 100.0f;
		}
		else
		{
			toolType[pointIndex] = 2 /* TOOL_TYPE_STYLUS */;
			hardwareToolType[pointIndex] = 3;
			hardwarePreferredToolColorIndex[pointIndex] = 9;
			// HW tool size width/height
			touchAxisMajor[pointIndex] = 6.0f;
			touchAxisMinor[pointIndex] = 6.0f;
		}
	}

	/**
	 * Any action code not listed, such as 3, prints as UNKNOWN.
	 */
	private String mapActionToString(int action) {
		switch (action) {
		case 0 /* ACTION_DOWN */: return "DOWN";
		case 1 /* ACTION_UP */: return "UP";
		case 2 /* ACTION_MOVE */: return "MOVE";
		case 6 /* ACTION_POINTER_UP */: return "POINTER_UP";
		case 5 /* ACTION_POINTER_DOWN */: return "POINTER_DOWN";
		default: return "UNKNOWN";
		}
	}

	/**
	 * Any tool type not listed prints as UNKNOWN.
	 */
	private String mapToolTypeToString(int toolType) {
		switch (toolType) {
		case 1 /* TOOL_TYPE_FINGER */: return "FINGER";
		case 2 /* TOOL_TYPE_STYLUS */: return "STYLUS";
		case 3 /* TOOL_TYPE_MOUSE */: return "MOUSE";
		case 4 /* TOOL_TYPE_ERASER */: return "ERASER";
		default: return "UNKNOWN";
		}
	}

	/**
	 * Builds one line per point with id, x, y, time, action name, tool name, contact diameter,
	 * hardware tool type and color index, separated by single spaces, for example "3 120.5 40.0
	 * 1000 MOVE FINGER 8.0 -1 255". Orientation, touch axes, pressure and ToolSense data are left
	 * out.
	 */
	public String[] convertToSpaceDelimitedStringArray() {
		String[] pointsAsStrings = new String[x.length];
		for (int pointNum = 0; pointNum < x.length; pointNum++) {
			pointsAsStrings[pointNum] = Integer.toString(pointerId[pointNum]) + " " +
					Float.toString((x[pointNum])) + " " + 
					Float.toString((y[pointNum])) + " " +
					Long.toString(time[pointNum]) + " " + 
					mapActionToString(action[pointNum]) + " " + 
					mapToolTypeToString(toolType[pointNum]) + " " + 
					Float.toString(contactDiameter[pointNum]) + " " +
					Integer.toString(hardwareToolType[pointNum]) + " " +
					Integer.toString(hardwarePreferredToolColorIndex[pointNum]);
		}
		return pointsAsStrings;
	}
}
