package com.norletor.bindings.cwbdocument.Animation;

/**
 * How an animation repeats; Count uses the repeat count given with it.
 */
public enum Repeats
{
	None,
	Count,
	Forever
}
