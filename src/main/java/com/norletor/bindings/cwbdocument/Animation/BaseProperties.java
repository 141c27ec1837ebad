/*
 * Holds the timing settings shared by the animations in this package: a duration, the event that
 * starts it, a repeat mode and count, and an easing function. Subclasses pass these up through a
 * constructor and add their own fields, and the copy constructor lets them duplicate the shared
 * part.
 */
package com.norletor.bindings.cwbdocument.Animation;

public class BaseProperties
{
	public BaseProperties(long duration,StartEvent occurs,Repeats repeats,int repeatCount)
	{
		_duration = duration;
		_occurs = occurs;
		_repeats = repeats;
		_repeatCount = repeatCount;
		// When no easing function is given, the animation falls back to linear easing.
		_easingFunctionId = EasingFunctionID.Linear;
	}
	
	public BaseProperties(long duration,StartEvent occurs,Repeats repeats,int repeatCount,EasingFunctionID easingFunctionId)
	{
		_duration = duration;
		_occurs = occurs;
		_repeats = repeats;
		_repeatCount = repeatCount;
		_easingFunctionId = easingFunctionId;
	}
	
	
	public BaseProperties(BaseProperties other)
	{
		_duration = other._duration;
		_occurs = other._occurs;
		_repeats = other._repeats;
		_repeatCount = other._repeatCount;
		_easingFunctionId = other._easingFunctionId;
	}
	
	public long duration()
	{
		return _duration;
	}
	
	public StartEvent occurs()
	{
		return _occurs;
	}
	
	public Repeats repeats()
	{
		return _repeats;
	}
	
	public int repeatCount()
	{
		return _repeatCount;
	}
	
	public EasingFunctionID easingFunctionId()
	{
		return _easingFunctionId;
	}
	
	long _duration;
	StartEvent _occurs;
	Repeats _repeats;
	int _repeatCount;
	EasingFunctionID _easingFunctionId;
}
