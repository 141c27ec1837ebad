package com.norletor.bindings.cwbdocument.Animation;

/**
 * Side of the page an annotation flies in from or out to.
 */
public enum FlyDirection
{
	Left,
	Top,
	Right,
	Bottom
}
