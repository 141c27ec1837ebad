package com.norletor.bindings.whiteboard;

import com.norletor.bindings.whiteboard.document.IDocument;
import com.norletor.bindings.whiteboard.settings.ISettings;
import com.norletor.enw.whiteboardlite.testing.ITestProbes;

/**
 * <b>Core IWhiteboard Interface:</b>
 * <ul>
 *     <li>This is the top level interface which all host application must reference first in order
 *     to access the other IWhiteboard interfaces such as the API for the whiteboard's settings, document, and workspace.</li>
 * </ul>
 * @see IDocument
 * @see ISettings
 */
public interface IWhiteboard
{
	/**
	 * Top-level object from which the document, settings, workspace, page preview and test probes
	 * are obtained. dispose() releases it.
	 */
	IDocument getDocument();
	ISettings getSettings();
	IWorkspace getWorkspace();
	IPagePreview getPagePreview();
	ITestProbes getTestProbes();
	void dispose();
}
