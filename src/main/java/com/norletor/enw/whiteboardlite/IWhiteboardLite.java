package com.norletor.enw.whiteboardlite;

import com.norletor.enw.whiteboardlite.settings.ISettings;
import com.norletor.enw.whiteboardlite.testing.ITestProbes;

/**
 * IWhiteboardLite - root interface to the Lite version of the NorleTor whiteboard engine
 * <br/>Provides access to the whiteboard's views.
 * <br/>Allows to access strokes history and construct and destruct workspaces.
 */
public interface IWhiteboardLite {
    /**
     * Get an interface for the page preview
     *
     * @return a reference to the page preview interface
     */
    IPagePreviewLite getPagePreview();

    /**
     * Get an interface for the workspace
     *
     * @return a reference to the workspace interface
     */
    IWorkspaceLite getWorkspace();

    /**
     * Create an interface for the stroke history
     *
     * @return a new strokes history interface
     */
    IStrokeHistory createStrokeHistory();

    /**
     * Get the remote ink service interface
     *
     * @return the remote ink service
     */
    IRemoteInkService getRemoteInkService();

    /**
     * Get the screen pixels to inches converter.
     *
     * @return the converter interface
     */
    IScreenPixelsUnitConverter getScreenPixelsUnitConverter();

    /**
     * Query if the workspace is still available.
     *
     * @return true if the workspace was not freed.
     */
    boolean isWorkspaceCreated();

    /**
     * Gets the testing interface.
     * The interface of the engine that enables testing of the engine. Not for use by the caller.
     *
     * @return the testing interface
     */
    ITestProbes getTestProbes();

    /**
     * Gets the settings Interface.
     * The settings Interface of the Whiteboard Engine.
     *
     * @return the settings interface
     */
    ISettings getSettings();

    /**
     * Release workspace.
     * Frees the workspace from memory
     *
     * @param saveSettings true for saving all the settings that are stored as user preferences.
     */
    void releaseWorkspace(boolean saveSettings);
}
