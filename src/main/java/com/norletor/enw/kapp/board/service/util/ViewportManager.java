package com.norletor.enw.kapp.board.service.util;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.fendevio.protocol.Message;
import com.fendevio.protocol.MessageType;
import com.fendevio.protocol.Viewport;
import com.norletor.enw.kapp.board.coreInterface.RemoteMessageListener;
import com.norletor.enw.kapp.board.dispatch.MessageDispatcher;
import com.norletor.enw.kapp.board.dispatch.MessageInjector;
import com.norletor.enw.kapp.board.util.IAsyncWorkspaceLiteAdapter;
import com.norletor.enw.whiteboardlite.IViewportChangedEventListener;
import com.norletor.kapp.rclogger.RCLog;
import com.norletor.kapp.util.CoordinateMap;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Keeps track of the viewport.  Notifies delegate whenever the viewport changes.  Applies incoming viewport updates.
 */
public class ViewportManager implements RemoteMessageListener {

    /**
     * Delegate for viewport-related operations.
     */
    public interface Delegate {
        /**
         * Notifies the delegate that the viewport is updated.
         * @param kappViewport Viewport in kapp dimensions.
         */
        void viewportUpdated(Rect kappViewport);

        /**
         * Get the workspace bounds in local coordinates.
         * @return Workspace bounds.
         */
        Rect getWorkspaceBounds();


        /**
         * @return Horizontal kapp size to normalize to, null to not normalize.
         */
        Integer getNormalizeToKappHorizontalSize();

        /**
         * @return Vertical kapp size to normalize to, null to not normalize.
         */
        Integer getNormalizeToKappVerticalSize();

        /**
         * Notifies the delegate that the tether state changed.
         * @param newState New tether state: 0 not tethered, 1 tethered, 2 disengaged.
         */
        void notifyTetherStateChange(int newState);
    }

    private final static String TAG = ViewportManager.class.getSimpleName();

    // Delay before limit applied to canvas
    private static final long APPLY_PAN_LIMIT_DELAY_MS = 1000;

    // Canvas-pixels of tolerance for maintaining viewport tether.
    private static final float FOLLOW_TOLERANCE_CANVAS = 50;

    private final MessageInjector injector;
    private IAsyncWorkspaceLiteAdapter workspace;

    private Delegate delegate = null;
    private CoordinateMap coordMap;
    // The last applied host viewport.  This represents the host's viewport and does NOT include user changes to
    // the canvas.  If not null, viewport tethering is active, otherwise we are not viewport tethered.
    private Rect lastHostViewport = null;
    // The last applied viewport limits.  If not-null viewport tethering is active, otherwise
    // viewport tethering is disengaged.
    private RectF appliedCanvasLimit = null;
    private ViewportChangeListener listener = null;


    /**
     * Create viewport manager.
     * @param delegate Delegate for viewport updates.
     * @param dispatcher Message dispatcher.
     * @param workspace Initial workspace.  May be null.
     */
    public ViewportManager(
            Delegate delegate,
            MessageDispatcher dispatcher,
            IAsyncWorkspaceLiteAdapter workspace) {
        this.delegate = delegate;
        this.injector = dispatcher.registerListener(this);
        this.workspace = workspace;
    }

    /**
     * Resets the tether state.
     * Caller is responsible for ensuring the viewport gets updated and all that jazz.
     */
    public void resetTetherState() {
        // Tether states: 0 means no host viewport, 2 means a host viewport but no canvas limit, 1
        // means both.
        int currentTetherState = viewportTetherState();
        if (currentTetherState == 0) {
            // Already not tethered
            return;
        }

        // Clearing both fields gives state 0, whatever the previous state was.
        lastHostViewport = null;
        appliedCanvasLimit = null;
        delegate.notifyTetherStateChange(0);
    }

    /**
     * Gets the current viewport.  We do not use the last known viewport as it may not be up-to-date.
     * This request requires communication with an async source (workspace adapter) and so it may block
     * for a while.
     * @return Current viewport or null if something went wrong.
     */
    public Rect getCurrentViewport() {
        this.initCoordMap();
        if (this.coordMap == null) {
            return null;
        }

        // Blocks on the workspace future. The workspace must already be set.
        Future<RectF> futureVal = workspace.getCurrentViewportInCanvasCoordinate();
        if (futureVal == null) {
            return null;
        }

        RectF canvasRect;
        try {
            canvasRect = futureVal.get();
        } catch (InterruptedException e) {
            return null;
        } catch (ExecutionException e) {
            return null;
        }

        RectF currentCanvasRect = new RectF(
                canvasRect.left,
                canvasRect.top,
                canvasRect.right,
                canvasRect.bottom);

        // Convert to kapp coordinates
        Rect currentViewport = this.coordMap.canvasToKapp(currentCanvasRect);
        this.coordMap.normalize(currentViewport);

        return currentViewport;
    }

    /**
     * RemoteMessageListener method.
     * @param message Incoming message.
     */
    @Override
    public void remoteMessageReceived(Message message) {
        if (message.type() == MessageType.VIEWPORT) {
            process((Viewport) message);
        }
    }

    /**
     * Allows viewport independence.
     */
    public void disengageViewportTether() {
        RCLog.d(TAG, "disengageViewportTether()");

        // Only state 1 can disengage. States 0 and 2 are left untouched and the delegate is not
        // notified.
        if (this.viewportTetherState() != 1) {
            // Not currently engaged
            return;
        }

        // The host viewport is kept, so revertToHostViewport can still re-tether from state 2.
        this.appliedCanvasLimit = null;

        delegate.notifyTetherStateChange(2);
    }

    /**
     * Test whether or not the viewport is currently tethered to the host's viewport.
     * @return true if tethered, false otherwise.
     */
    public boolean isViewportTethered() {
        // True exactly when viewportTetherState() is 1.
        return (this.lastHostViewport != null && this.appliedCanvasLimit != null);
    }

    /**
     * Reverts the viewport to the last known host viewport.  Does nothing if the host viewport is not known.
     */
    public void revertToHostViewport() {
        int currentTetherState = viewportTetherState();

        if (this.lastHostViewport != null) {
            // Passing tether=true records appliedCanvasLimit again, which moves state 2 back to 1,
            // but only if a coordinate map can be built.
            this.updateViewport(this.lastHostViewport, true);
        }

        // Compares the states before and after, so the delegate hears only of real changes.
        if (currentTetherState != viewportTetherState()) {
            delegate.notifyTetherStateChange(viewportTetherState());
        }
    }

    /**
     * Set the workspace.
     * @param workspace New workspace.
     */
    public void setWorkspace(IAsyncWorkspaceLiteAdapter workspace) {
        this.workspace = workspace;
        this.coordMap = null;

        // Since different workspace, force subscription of listener to workspace.
        this.listener = null;
    }

    /**
     * Processes an incoming viewport message.
     * @param message Message from host.
     */
    public void process(Viewport message) {
        updateViewport(message);
    }

    /**
     * Call this when the workspace is ready for interaction.  Do this at interaction time so that any modifications
     * to the workspace will be applied then, instead of "random" times based on threading etc.
     */
    public void onWorkspaceReady() {
        RCLog.d(TAG, "onWorkspaceReady()");

        // The coordinate map is built before the listener is added, so pan/zoom events can be
        // converted.
        this.initCoordMap();

        if (this.workspace != null) {
            // Subscribe to user viewport changes (panning)
            if (this.listener == null) {
                // If we have no listener, so create it.  We do this to prohibit multiple instances of the listener
                // from being added to the workspace.
                RCLog.d(TAG, "Adding viewport change listener.");
                this.listener = new ViewportChangeListener();
                this.workspace.addViewportChangedEventListener(this.listener);
                RCLog.d(TAG, "Done adding viewport change listener.");
            }
        }
        else {
            RCLog.d(TAG, "Can't add viewport listener.");
        }

        // Re-applies the stored host viewport with tether on, restoring the canvas limit and
        // position at interaction time.
        if (this.lastHostViewport != null) {
            // Apply any potential viewport updates.
            revertToHostViewport();
        }
    }

    private void updateViewport(Viewport viewportMsg) {
        // State is sampled around the update so notifyTetherStateChange fires only when the state
        // changes.
        int currentTetherState = this.viewportTetherState();

        this.updateViewport_internal(viewportMsg);

        int newTetherState = viewportTetherState();

        if (currentTetherState != newTetherState) {
            // Tether state has changed.  Notify delegate.
            delegate.notifyTetherStateChange(viewportTetherState());
        }
    }

    // 0: not tethered, 1: tethered, 2: disengaged
    private int viewportTetherState() {
        if (this.lastHostViewport == null) {
            return 0;
        } else if (this.appliedCanvasLimit == null) {
            return 2;
        } else {
            return 1;
        }
    }

    private void updateViewport_internal(Viewport viewportMsg) {
        // With no host viewport yet, the first follow message moves the canvas even when it does
        // not tether.
        boolean firstApply = this.lastHostViewport == null;

        RCLog.i(TAG, "Applying viewport message: %s,", viewportMsg);

        boolean tether = viewportMsg.tether();
        // A non-tether message drops both the host viewport and the limit, giving state 0.
        if (!tether) {
            // No longer tethering to host -- perhaps the session is ended.
            // TODO:  Handle this in some formal sense -- aka disengage.
            if (this.lastHostViewport != null) {
                RCLog.d(TAG, "Viewport previously tethered.  Untethering.");
                this.appliedCanvasLimit = null;
                this.lastHostViewport = null;
            }
        }

        // Non-follow messages stop here, after any untethering. The stored host viewport is not
        // updated.
        if (!viewportMsg.follow()) {
            RCLog.d(TAG, "Viewport message flagged as not follow.  Not using.");
            return;
        }

        // Only tethering messages record the host viewport. Here that is done before the
        // disengaged check, so in state 2 the newest host viewport is still kept for a later
        // revert.
        if (tether) {
            this.lastHostViewport = new android.graphics.Rect(
                    viewportMsg.left(), viewportMsg.top(),
                    viewportMsg.right(), viewportMsg.bottom());
        }

        // In state 2 the canvas is not moved; the user's own view stays until
        // revertToHostViewport.
        if (!this.isViewportTethered() && !firstApply) {
            RCLog.d(TAG, "Viewport follow/tethering disengaged.  Not updating.");
            return;
        }

        // Update canvas viewport.
        this.updateViewport(new Rect(
                viewportMsg.left(), viewportMsg.top(),
                viewportMsg.right(), viewportMsg.bottom()), tether, firstApply);
    }

    /**
     * The map is built once per workspace and then reused, so later changes to workspace bounds or
     * normalization sizes are not picked up. Any failure leaves coordMap null, and the next call
     * tries again.
     */
    private synchronized void initCoordMap() {
        if (this.coordMap != null) {
            // Already have it
            return;
        }

        if (this.workspace == null) {
            // No workspace yet
            return;
        }

        RectF canvasBounds;
        try {
            // Blocks until the workspace reports canvas bounds.
            canvasBounds = this.workspace.getCanvasBounds().get();
        }
        catch (Exception e) {
            // Failed.  Don't have one.
            RCLog.d(TAG, "Unable to get canvas bounds: %s", e);
            return;
        }

        if (canvasBounds == null) {
            // No canvas bounds.  Abort
            return;
        }

        Rect workspaceBounds = this.delegate.getWorkspaceBounds();
        // The map is built and configured in a local first, and coordMap is assigned only when
        // fully set up.
        CoordinateMap tempCoordMap = new CoordinateMap(workspaceBounds, canvasBounds);

        Integer normalizeToKappHorizontalSize = this.delegate.getNormalizeToKappHorizontalSize();
        Integer normalizeToKappVerticalSize = this.delegate.getNormalizeToKappVerticalSize();
        tempCoordMap.setNormalizeToKappHorizontalSize(normalizeToKappHorizontalSize);
        tempCoordMap.setNormalizeToKappVerticalSize(normalizeToKappVerticalSize);

        this.coordMap = tempCoordMap;
    }

    /**
     * A class used to listen for user-originated changes in the viewport location / size.
     */
    public class ViewportChangeListener implements IViewportChangedEventListener {
        @Override
        public void onViewportPanZoomStart(Args args) {
            RCLog.d(TAG, "onViewportPanZoomStart() %s", args.getViewportRect());
        }

        @Override
        public void onViewportPanZoomEnd(Args args) {
            android.graphics.RectF viewportRect = args.getViewportRect();

            RCLog.d(TAG, "onViewportPanZoomEnd() %s", viewportRect);

            // Events that arrive before a map exists are dropped, and the delegate is not told
            // about them.
            if (coordMap == null) {
                RCLog.d(TAG, "Can't notify anyone since coordinate mapping missing.");
                return;
            }

            // Convert rect to kapp coords so it can be sent off to someone else
            coordMap.normalize(viewportRect);
            Rect kappViewport = coordMap.canvasToKapp(viewportRect);
            coordMap.normalize(kappViewport);
            // The delegate hears of every user pan/zoom, tethered or not.
            delegate.viewportUpdated(kappViewport);

            if (!isViewportTethered()) {
                RCLog.d(TAG, "Viewport not tethered; ignoring.");
                return;
            }

            // Check if panned beyond viewport limit
            if (viewportRect.left < (appliedCanvasLimit.left - FOLLOW_TOLERANCE_CANVAS) ||
                    viewportRect.top < (appliedCanvasLimit.top - FOLLOW_TOLERANCE_CANVAS) ||
                    viewportRect.bottom > (appliedCanvasLimit.bottom + FOLLOW_TOLERANCE_CANVAS) ||
                    viewportRect.right > (appliedCanvasLimit.right + FOLLOW_TOLERANCE_CANVAS)) {

                RCLog.d(TAG, "Disengaging viewport tethering since we've rect is outside current tether location.");
                // The host viewport is kept and only the limit is dropped, so the state moves from
                // 1 to 2.
                appliedCanvasLimit = null;
                delegate.notifyTetherStateChange(viewportTetherState());
            }
        }
    }

    private void updateViewport(Rect rect, boolean tether) {
        this.updateViewport(rect, tether, false);
    }

    private void updateViewport(Rect rect, boolean tether, boolean firstApply) {
        RCLog.d(TAG, "updateViewport: %s - %s", rect, tether ? "tether" : "no tether");

        this.initCoordMap();

        CoordinateMap tempCoordMap = this.coordMap;
        if (tempCoordMap == null) {
            RCLog.w(TAG, "Coordinate map null.  Unable to update viewport.");
            return;
        }

        tempCoordMap.normalize(rect);
        RectF canvasRect = tempCoordMap.kappToCanvas(rect);
        tempCoordMap.normalize(canvasRect);

        // The limit is recorded before navigation, so pan/zoom events raised by the move are
        // checked against the new limit.
        if (tether) {
            RCLog.d(TAG, "Setting applied canvas limit");
            // Set this up just in case viewport changes occur extremely quickly
            this.appliedCanvasLimit = canvasRect;
        }

        RCLog.d(TAG, "Mapped kapp viewport: %s to canvas: %s", rect, canvasRect);

        // Use just the center of the rect.
        final PointF point = new PointF(canvasRect.centerX(), canvasRect.centerY());

        RCLog.d(TAG, "Navigating to centre: %s", point);
        // Only the centre is sent, so the size of the host's rect does not set the zoom here.
        workspace.getWorkspaceNavigator().navigateToAnchorPointWithoutCallbacks(point, false);

        RCLog.i(TAG, "Viewport message applied");
    }
}
