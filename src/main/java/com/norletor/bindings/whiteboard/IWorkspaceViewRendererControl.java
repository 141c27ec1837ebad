package com.norletor.bindings.whiteboard;

/**
 * Control over the workspace view's canvas renderer, given out by WorkspaceView.getRendererControl.
 */
public interface IWorkspaceViewRendererControl
{
}
