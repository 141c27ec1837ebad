/*
 * Callback for workspace attribute changes; its args carry the workspace bounds in micrometers and
 * the change origin.
 */
package com.norletor.kappprotocol.core;

import android.graphics.Rect;

public interface IWorkspaceAttributesChangedListener {
	public static interface Args
	{
		Rect getWorkspaceBoundsInMicrometers();
		WorkspaceAttributesChangeOrigin getOrigin();
	}
	
	void onWorkspaceAttributesChanged(Args args);
}
