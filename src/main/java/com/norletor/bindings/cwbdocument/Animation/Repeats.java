package com.norletor.bindings.cwbdocument.Animation;

/**
 * How an animation repeats; handed to native code as is.
 */
public enum Repeats
{
}
