package com.norletor.bindings.whiteboard;

/**
 * Configures the workspace's screen shade; handed out by native code.
 */
public interface IScreenShadeConfigurator
{
}
