package com.norletor.bindings.cwbdocument.Animation;

/**
 * What starts an annotation's animation; handed to native code as is.
 */
public enum StartEvent
{
}
