/*
 * Carries the data of one attention-tool touch event, set once in the constructor and exposed only
 * through getters.
 */
package com.norletor.bindings.whiteboard;

import android.graphics.PointF;

import java.util.UUID;

public class AttentionToolEventArg {
    public AttentionToolEventArg(UUID source_id, int pointer_id, UUID page_id, PointF document_position,
                                 TouchContact.State event_type, long timestamp)
    {
        this.source_id = source_id;
        this.pointer_id = pointer_id;
        this.page_id = page_id;
        // The PointF is stored by reference, not copied, so later changes to the caller's PointF
        // show through getDocumentPosition.
        this.document_position = document_position;
        this.event_type = event_type;
        this.timestamp = timestamp;
    }

    public UUID getSourceId () { return source_id; }
    public int  getPointerId () { return pointer_id; }
    public UUID getPageId () { return page_id; }
    public PointF getDocumentPosition() { return document_position; }
    public TouchContact.State getEventType() { return event_type; }
    public long getTimestamp() { return timestamp; }

    private UUID source_id;
    private int  pointer_id;
    private UUID page_id;
    private PointF document_position;
    private TouchContact.State event_type;
    private long timestamp;
}
