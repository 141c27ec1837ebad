/*
 * Holds the origin, timestamp and viewport rectangle of a viewport update request and exposes them
 * unchanged through the listener Args interface.
 */
package com.norletor.kappprotocol.core;

import android.graphics.Rect;

    //This class contains the initial additional information of the viewport update request event.
    class WorkspaceViewportUpdateRequestListenerArgs implements IWorkspaceViewportUpdateRequestListener.Args {
        WorkspaceViewportUpdateOrigin origin;
        long timestamp;
        Rect viewportRect;

        public WorkspaceViewportUpdateRequestListenerArgs(WorkspaceViewportUpdateOrigin origin, long timestamp, Rect viewportRect) {
            this.origin = origin;
            this.timestamp = timestamp;
            this.viewportRect = viewportRect;
        }

        @Override
        public WorkspaceViewportUpdateOrigin getOrigin() {
            return  origin;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public Rect getViewportRectInMicrometers() {
            // Returns the stored Rect itself rather than a copy, so changes by one reader are
            // visible to others holding these args.
            return viewportRect;
        }
    }
