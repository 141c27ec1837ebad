/*
 * Declares the read-only queries for one annotation change: its added, modified or removed status,
 * its group membership and ancestors, and the ids of its clone originators.
 */
package com.norletor.bindings.whiteboard.document;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

public interface IAnnotationChangeHint {
    // Status querying
    boolean isAdded();

    boolean isModified();

    boolean isRemoved();

    // Hierarchy querying
    boolean isGroupMember();

    ArrayList<UUID> getGroupAncestors();

    UUID getGroup();

    Map<UUID, UUID> getCloneOriginatorIds();
}
