/*
 * Holds the origin and bounds that accompany a workspace attributes change and returns them
 * unchanged through the listener Args interface.
 */
package com.norletor.kappprotocol.core;

import android.graphics.Rect;

// This class contains the initial additional information of the viewport attributes change event.
    class WorkspaceAttributesChangedListenerArgs implements IWorkspaceAttributesChangedListener.Args {
        WorkspaceAttributesChangeOrigin origin;
        Rect workspaceBounds;

        public WorkspaceAttributesChangedListenerArgs(WorkspaceAttributesChangeOrigin origin, Rect workspaceBounds) {
            this.origin = origin;
            this.workspaceBounds = workspaceBounds;
        }

        @Override
        public WorkspaceAttributesChangeOrigin getOrigin() {
            return origin;
        }

        @Override
        public Rect getWorkspaceBoundsInMicrometers() {
            // Returns the stored Rect reference itself, not a copy, so a caller that modifies it
            // changes what other readers of these args see.
            return workspaceBounds;
        }
    }
