package com.norletor.kappprotocol.core;

// This enum class contains the sources where a viewport attributes update request comes from.
	// The source of the viewport attributes update request. Specifically, in our case,
	// If the request is initiated by the local user, it is Local.
	// If the local user's request is denied by the peer, and the peer forces the viewport attributes to the local side,
	// it will be RemoteRequest
	public enum WorkspaceAttributesChangeOrigin {
        Local(0),
        RemoteRequest(1),
        Undefined (99);

		/**
		 * This is the protocol code, not the ordinal. Undefined has ordinal 2 but value 99.
		 */
		int value;
		WorkspaceAttributesChangeOrigin(int value){this.value = value;}
	}
