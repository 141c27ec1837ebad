/*
 * Publishes the local viewport in micrometers with an origin and timestamp, with begin and end
 * calls around publishing.
 */
package com.norletor.kappprotocol.core;

import android.graphics.Rect;

public interface IWorkspaceViewportPublisher {
	void publishLocalViewport(WorkspaceViewportUpdateOrigin origin, long timestamp, Rect localViewportInMicrometers );
	void beginPublishLocalViewport();
	void endPublishLocalViewport();
}
