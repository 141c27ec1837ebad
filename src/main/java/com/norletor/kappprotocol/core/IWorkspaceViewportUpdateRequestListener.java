/*
 * Callback for viewport update requests; its args give the requested rectangle in micrometers, a
 * timestamp and an origin.
 */
package com.norletor.kappprotocol.core;

import android.graphics.Rect;

public interface IWorkspaceViewportUpdateRequestListener {
	public static interface Args {
		Rect getViewportRectInMicrometers();
		long getTimestamp();
		WorkspaceViewportUpdateOrigin getOrigin();
	}
	
	void onViewportUpdateRequested(Args args);
}
