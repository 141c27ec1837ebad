package com.norletor.bindings.cwbdocument.Animation;

/**
 * Side of the page an annotation flies in from or out to; handed to native code as is.
 */
public enum FlyDirection
{
}
