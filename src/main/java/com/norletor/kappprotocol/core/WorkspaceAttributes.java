package com.norletor.kappprotocol.core;

/**
 * Attributes a peer keeps for a shared workspace.
 */
public class WorkspaceAttributes {
	/**
	 * Whose workspace attributes win when the peers disagree. value is the protocol code.
	 */
	public enum Role {
		Leader(0),
		Follower(1),
		Undefined(99);

		int value;
		Role(int value){this.value = value;}
	}
}
