package com.norletor.kappprotocol.core;

/**
 * Attributes a peer keeps for a shared workspace.
 */
public class WorkspaceAttributes {
	/**
	 * Whose workspace attributes win when the peers disagree; exchanged with native code as is.
	 */
	public enum Role {
	}
}
