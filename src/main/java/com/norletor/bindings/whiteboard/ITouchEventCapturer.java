package com.norletor.bindings.whiteboard;

/**
 * 
 * TouchEventCapturer is to gather touch input events and deliver them
 * for data collection.
 */

public interface ITouchEventCapturer {	
	/**
	 * Capture TouchEventArgs
	 * @param toolEventArgs Android MotionEvent data and attributes
	 */
    void capture(TouchEvent toolEventArgs);    
}
