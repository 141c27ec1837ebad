/*
 * Describes an opacity animation that moves from a starting value to a final value, on top of the
 * shared timing settings. makeCopy builds a new instance through the copy constructor, which
 * copies the base fields first and then both opacity values.
 */
package com.norletor.bindings.cwbdocument.Animation;

import com.norletor.cwbdocumentapi.Animation.ObjectAnimation;

public class Fading extends BaseProperties implements ObjectAnimation
{

	public Fading(long duration,StartEvent occurs,Repeats repeats,int repeatCount,float initialOpacity,float finalOpacity)
	{
		super(duration,occurs,repeats,repeatCount);
		_initialOpacity = initialOpacity;
		_finalOpacity = finalOpacity;
	}
	
	/**
	 * The easing function arrives here as effectId, while the shorter constructor leaves it
	 * linear.
	 */
	public Fading(long duration,StartEvent occurs,Repeats repeats,int repeatCount,EasingFunctionID effectId,float initialOpacity,float finalOpacity)
	{
		super(duration,occurs,repeats,repeatCount,effectId);
		_initialOpacity = initialOpacity;
		_finalOpacity = finalOpacity;
	}
	
	public Fading(Fading other)
	{
		super(other);
		_initialOpacity = other._initialOpacity;
		_finalOpacity = other._finalOpacity;
	}
	
	public float initial_Opacity()
	{
		return _initialOpacity;
	}
	
	public float final_Opacity()
	{
		return _finalOpacity;
	}

	@Override
	public ObjectAnimation makeCopy()
	{
		return new Fading(this);
	}
	
	float _initialOpacity;
	float _finalOpacity;

}
