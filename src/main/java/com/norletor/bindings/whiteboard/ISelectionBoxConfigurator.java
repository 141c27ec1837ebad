package com.norletor.bindings.whiteboard;

/**
 * Configures the workspace's selection box; handed out by native code.
 */
public interface ISelectionBoxConfigurator
{
}
