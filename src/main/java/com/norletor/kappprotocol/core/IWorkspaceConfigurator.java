/*
 * Configures the workspace role, bounds predicate and bounds. The role and predicate setters
 * return the configurator for chaining, and a peer update request yields a future boolean.
 */
package com.norletor.kappprotocol.core;

import android.graphics.Rect;

import java.util.concurrent.Future;

public interface IWorkspaceConfigurator {
	WorkspaceAttributes.Role getRole();
	
	IWorkspaceConfigurator setRole(WorkspaceAttributes.Role role);
	IWorkspaceConfigurator setSupportedWorkspaceBoundsCheckingPredicate(IWorkspaceBoundsCheckingPredicate pred);
	boolean setWorkspaceBounds(Rect bounds);
	Future<Boolean> requestPeerToUpdateWorkspaceAttributes();
}
