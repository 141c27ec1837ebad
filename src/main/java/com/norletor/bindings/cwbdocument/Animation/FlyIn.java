/*
 * Describes an animation that flies an object in from a given direction, on top of the shared
 * timing settings. makeCopy returns a new instance built by the copy constructor, which copies the
 * base fields and then the direction.
 */
package com.norletor.bindings.cwbdocument.Animation;

import com.norletor.cwbdocumentapi.Animation.ObjectAnimation;

public class FlyIn extends BaseProperties implements ObjectAnimation
{

	public FlyIn(long duration,StartEvent occurs,Repeats repeats,int repeatCount,FlyDirection flyDirection)
	{
		// This constructor uses the base default of linear easing.
		super(duration,occurs,repeats,repeatCount);
		_flyDirection = flyDirection;
	}
	
	public FlyIn(long duration,StartEvent occurs,Repeats repeats,int repeatCount,EasingFunctionID easingFunctionId,FlyDirection flyDirection)
	{
		super(duration,occurs,repeats,repeatCount,easingFunctionId);
		_flyDirection = flyDirection;
	}
	
	public FlyIn(FlyIn other)
	{
		super(other);
		_flyDirection = other._flyDirection;
	}
	
	public FlyDirection flyDirection()
	{
		return _flyDirection;
	}

	@Override
	public ObjectAnimation makeCopy()
	{
		return new FlyIn(this);
	}
	
	FlyDirection _flyDirection;

}
