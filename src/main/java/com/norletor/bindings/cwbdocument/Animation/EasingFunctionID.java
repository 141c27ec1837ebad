package com.norletor.bindings.cwbdocument.Animation;

/**
 * Easing curve of an animation; handed to native code as is.
 */
public enum EasingFunctionID
{
	Linear
}
