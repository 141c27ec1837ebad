/*
 * Registers and unregisters listeners for workspace attribute changes and for viewport update
 * requests through overloaded add and remove methods.
 */
package com.norletor.kappprotocol.core;

public interface IWorkspaceEventSource {
	void addListener(IWorkspaceAttributesChangedListener listener);
	void removeListener(IWorkspaceAttributesChangedListener listener);
	
	void addListener(IWorkspaceViewportUpdateRequestListener listener);
	void removeListener(IWorkspaceViewportUpdateRequestListener listener);
}
