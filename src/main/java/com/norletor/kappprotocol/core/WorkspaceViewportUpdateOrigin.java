package com.norletor.kappprotocol.core;

// This enum class contains the sources where a viewport update request comes from.
// The source of the viewport update request. Specifically, in our case,
// If a user scroll/pan/zoom on the local side (making the viewport model change its workspaceBounds),
// it is considered a LocalUserInput
// If the peer acknowledged the local user's viewport update request, the local side in turn acknowledged the
// peer's request by responding a IWorkspaceViewportPublisher.publishLocalViewport call.
// This local call is considered a RemoteNotification.
// If the local user's viewport update request is denied by the peer, and the peer forces the local viewport to be updated differently
// it will be RemoteRequest
public enum WorkspaceViewportUpdateOrigin {
    LocalUserInput (0),
    RemoteNotification(1),
    RemoteRequest(2),
    Undefined(99);

    /**
     * This is the protocol code, not the ordinal. Undefined has ordinal 3 but value 99, so convert
     * through this field.
     */
    int value;
    WorkspaceViewportUpdateOrigin(int value){this.value = value;}

}
