package com.norletor.bindings.whiteboard;

/**
 * Registered with the workspace for page extensions; called by native code only.
 */
public interface IPageExtensionEventListener
{
}
