package com.norletor.enw.kapp.board.coreInterface;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.fendevio.core.NTP;
import com.fendevio.core.OutputParameter;
import com.fendevio.protocol.ClockConfiguration;
import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.DeviceReset;
import com.fendevio.protocol.DeviceStatus;
import com.fendevio.protocol.DiagnosticMetadata;
import com.fendevio.protocol.Message;
import com.fendevio.protocol.NetworkLayer;
import com.fendevio.protocol.Packet;
import com.fendevio.protocol.SecurityExchangeData;
import com.fendevio.protocol.SessionLayer;
import com.fendevio.protocol.SyncBegin;
import com.fendevio.protocol.SyncEnd;
import com.fendevio.protocol.TransportLayer;
import com.fendevio.protocol.android.MultiNetworkLayer;
import com.fendevio.protocol.android.SimpleMultiNetworkEventListener;
import com.norletor.enw.kapp.board.dispatch.MessageDispatcher;
import com.norletor.enw.kapp.board.service.BoardConfigReader;
import com.norletor.enw.kapp.board.service.BoardStateExporter;
import com.norletor.enw.kapp.board.service.IWBLoadingMonitor;
import com.norletor.enw.kapp.board.service.util.MessageReader;
import com.norletor.enw.kapp.board.util.KappApplication;
import com.norletor.enw.whiteboardlite.IKappProtocolIntegrator;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Future;

/**
 * Tracks the protocol sessions with connected peers and broadcasts their state changes.
 */
public class ApplicationLayer {
    private static final String TAG = "AppLayer";
    private static final int WAIT_QUANTUM = 100;

    private static final long CLOCK_SYNC_TIMEOUT_MS = 10000;
    private static final boolean DEFAULT_REMOTENESS_ASSUMPTION = false;
    private static final int BITS_PER_BYTE = 8;

    public interface Listener {
        void onBeforeRestoreBoardInk();
        void disableInkUntilBoardStateArchived();
    }

    private IKappProtocolIntegrator integrator;
    private Listener listener;
    private IWBLoadingMonitor loadingMonitor;
    private Rect workspaceBounds;
    private WifiManager wifiManager;
    private BoardConfigReader boardConfig;

    private final Context context;

    private final MessageDispatcher dispatcher;
    private final ViewportDelegate vpDelegate;
    private WhiteboardLitePresentationLayer presentLayer;

    private DeviceInformation deviceInformation;
    NetWatcher watcher=null;

    /**
     * Tracks sessions and their details.
     */
    private HashMap<SessionLayer, SessionDetails> openSessions = new HashMap<SessionLayer, SessionDetails>();

    /**
     * Holds session details that we aren't sure about until the session exists and it becomes clear that a sync will happen.
     */
    static class SessionDetails {
        /**
         * null means remoteness is not yet known, which is different from false. isRemotenessKnown
         * tells the two apart.
         */
        private Boolean remote = null;
        private boolean snapshotsAllowed = false;

        private Long ertOffset = null;
        private Future<Void> timeProcessedFuture;
        private boolean syncPending;

        // for traffic stats
        private TransportListener transportListener = null;

        public SessionDetails() {
        }

        public boolean isTimeOffsetProcessed() {
            Log.d(TAG, String.format("ertOffset=%s timeProcessedFuture=%s timeProcessedFuture.isDone=%s",
                    ertOffset != null,
                    timeProcessedFuture != null,
                    timeProcessedFuture != null && timeProcessedFuture.isDone()
            ));
            // Both conditions must hold: a measured offset, and a sync-begin future that has been
            // attached and has finished. An offset alone is not enough.
            return ertOffset != null
                    && timeProcessedFuture != null
                    && timeProcessedFuture.isDone();
        }

        public long getPeerTime() {
            // Unboxes ertOffset, so this throws NullPointerException if setRemoteTime was never
            // called. Callers check isTimeOffsetProcessed first.
            return SystemClock.elapsedRealtime() + ertOffset;
        }

        public boolean isRemotenessKnown() {
            return remote != null;
        }

        public boolean isRemote() {
            return remote != null ? remote.booleanValue() : false;
        }

        public boolean areSnapshotsAllowed() {
            return snapshotsAllowed;
        }

        public void setRemote(boolean remote) {
            this.remote = remote;
        }

        public void setSnapshotsAllowed(boolean snapshotsAllowed) {
            this.snapshotsAllowed = snapshotsAllowed;
        }

        /**
         * @param remoteMillis Remote System.currentTimeMillis
         */
        public void setRemoteTime(long remoteMillis) {
            // Stores the peer's epoch clock relative to elapsedRealtime rather than to the local
            // wall clock, so later peer times keep advancing even if the local wall clock is
            // changed. For example, remoteMillis 1,000,000 with elapsedRealtime 400 gives an
            // offset of 999,600; 50 ms later getPeerTime returns 450 + 999,600 = 1,000,050.
            ertOffset = remoteMillis - SystemClock.elapsedRealtime();
        }

        public void setRemoteTimeFuture(Future<Void> timestampProcessed) {
            this.timeProcessedFuture = timestampProcessed;
        }

        public void setSyncPending( boolean yesno ) {
            syncPending = yesno;
        }
        public boolean isSyncPending() {
            return syncPending;
        }

        public TransportListener getListener() {
            return transportListener;
        }

        public void setTransportListener(TransportListener tListener) {
            transportListener = tListener;
        }
    }

    /**
     * Core listener attached to every established session; looks up the session's details on each event.
     */
    private SessionLayer.EventListener sessionLayerEventListener = new SessionLayer.EventAdapter() {

        @Override
        public void sessionLayerWillSendMessage(SessionLayer sessionLayer, Message message) {
            Log.d(TAG, "sessionLayerWillSendMessage: " + message);
        }

        @Override
        public void sessionLayerDidSyncBegin(SessionLayer sessionLayer, SyncBegin syncBeginSent, SyncBegin syncBeginReceived,
                                             boolean outbound) {
            Log.d(TAG, "sessionLayerDidSyncBegin( req: " + syncBeginSent + " resp: " + syncBeginReceived);

            // Don't capture timestamp here for outbound sync begin requests
            if (!outbound) {
                Log.d(TAG, "Inbound sync requested. Not setting timestamp.");

                SessionDetails details = openSessions.get(sessionLayer);
                //sanity check
                if (details == null) {
                    return;
                }

                // isRemote() reads an unknown remoteness as false, so only the first inbound sync
                // on a session archives the board. updateSessionRemoteness then fixes it to true
                // for good, and later inbound syncs skip the archive.
                if (!details.isRemote()) {
                    // start of new sync session
                    notifyArchiveBoard(0, syncBeginReceived.title());
                }
                updateSessionRemoteness(sessionLayer, true);
                // Inbound: the snapshot setting is stored without a broadcast. The broadcast
                // happens when the inbound sync ends, in sessionLayerDidSyncEnd.
                updateSnapshotsAllowed(sessionLayer, syncBeginReceived.enableSnapshots(), false);
            } else {
                // For outbound sync, snapshots are enabled once the connection is accepted
                updateSnapshotsAllowed(sessionLayer, true, true);
            }
        }

        @Override
        public void sessionLayerDidReceiveDeviceStatusNotification(SessionLayer sessionLayer, DeviceStatus deviceStatus) {
            Log.d(TAG, "sessionLayerDidReceiveDeviceStatusNotification() " + deviceStatus);
        }

        @Override
        public File sessionLayerDidReceiveDiagnosticMetadataRequest(DiagnosticMetadata metadata,
                                                                    OutputParameter<Integer> sendMaxDataSizeOut) {
            Log.d(TAG, "sessionLayerDidReceiveDiagnosticMetadataRequest, " + metadata);
            // May return null when no log file is available.
            File f = KappApplication.getInstance().popLastLogFile();
            Log.d(TAG, "sending file " + (f != null ? f.getAbsolutePath() : "null"));
            return f;
        }

        @Override
        public void sessionLayerWillReportDeviceStatus(SessionLayer sessionLayer, DeviceStatus deviceStatus) {
            SessionDetails details = openSessions.get(sessionLayer);
            if (details == null) return; //sanity
            // Until the clock offset is processed, the status goes out without a peer timestamp.
            if(!details.isTimeOffsetProcessed()) return;
            deviceStatus.setTimestamp(details.getPeerTime());
            Log.d(TAG, "sessionLayerWillReportDeviceStatus: " + deviceStatus);
        }

        @Override
        public void sessionLayerDidReceiveClockConfigurationResponse(SessionLayer session, ClockConfiguration resp,
                                                                     TransportLayer tl) {
            Log.d(TAG, "sessionLayerDidReceiveClockConfigurationResponse() " + resp.toString());
        }

        @Override
        public void sessionLayerDidFinishClockConfiguration(SessionLayer session,
                                                            NTP.Configurator configurator) {
            Log.d(TAG, "sessionLayerDidFinishClockConfiguration() " + configurator.toString());

            if (configurator.cancelled()) {
                processFailedClockSyncResponse(session);
            } else {
                // Calculate the remote peer's clock from the measured offset
                long peerTime = System.currentTimeMillis() + Math.round(configurator.theta());
                processClockSynchResponseForSession(session, peerTime);
            }
        }

        @Override
        public Boolean sessionLayerWillAcceptOrRejectSync(SessionLayer sessionLayer, TransportLayer transportLayer) {
            Log.d(TAG, "sessionLayerWillAcceptOrRejectSync()");
            boolean allowComms = true;
            Boolean doSync = Boolean.valueOf(allowComms);

            SessionDetails details = openSessions.get(sessionLayer);

            // Returns false only when the session has no details. Otherwise the result is true.
            if (details == null) {
                //shouldn't happen
                return Boolean.FALSE;
            }

            if ((presentLayer != null)) {
                presentLayer.presentationLayerShouldResetContent();
                presentLayer.presentationLayerShouldPromptToAcceptSync(null);

                doSync = Boolean.TRUE;
            }

            return doSync;
        }

        @Override
        public void sessionLayerDidSyncEnd(SessionLayer sessionLayer, SyncEnd syncEndResp, boolean outbound) {
            Log.d(TAG, "sessionLayerDidEndSync()");

            if (outbound) {
                Log.d(TAG, "Outbound sync completed.");
            } else {
                Log.d(TAG, "Inbound sync completed.");

                SessionDetails details = openSessions.get(sessionLayer);
                //sanity check
                if (details == null) {
                    return;
                }

                if (details.isRemote()) {
                    // Action 2 is logged as "Sync completed".
                    notifyArchiveBoard(2, null);

                    // for remote board sync, [re]enable snapshot capturing
                    if (details.areSnapshotsAllowed()) {
                        notifySnapshotEnabledChange();
                    }
                }
            }

        }

        @Override
        public boolean sessionLayerDidReceiveDeviceResetRequest(SessionLayer layer, DeviceReset reset, TransportLayer tl) {
            boolean res = super.sessionLayerDidReceiveDeviceResetRequest(layer, reset, tl);
            if (res && reset.resetStrokes()) {
                presentLayer.injector.injectMessage(reset);
            }

            return res;
        }

        @Override
        public void sessionLayerDidReceiveMessage(SessionLayer sessionLayer, Message message) {
            Log.d(TAG, "sessionLayerDidReceiveMessage: " + message);
        }

        @Override
        public void sessionLayerDidPerformIdleTasks(SessionLayer layer, TransportLayer tl, NetworkLayer nl, int duration) {
        }

        @Override
        public void sessionLayerDidPassSecurityExchange(SessionLayer sessionLayer,
                                                        SecurityExchangeData remoteData,
                                                        SecurityExchangeData localData) {
            // Shut the session down if the clock sync hasn't completed within the timeout
            DelayedSyncResponse proftp = new DelayedSyncResponse(sessionLayer);
            android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
            // Runs on the main looper 10 s after the security exchange. If the session has already
            // been removed by then, run() finds no details and does nothing.
            handler.postDelayed(proftp, CLOCK_SYNC_TIMEOUT_MS);
        }
    };

    private class DelayedSyncResponse implements Runnable {

        private final SessionLayer sl;

        public DelayedSyncResponse(SessionLayer sl) {
            this.sl = sl;
        }

        @Override
        public void run() {
            SessionDetails details = openSessions.get(sl);
            // sanity
            if (details == null) return;

            // Holds the same lock as processClockSynchResponseForSession and
            // setFutureForSyncBegin, so the check cannot interleave with the offset or the future
            // being stored. A session whose offset is set but whose future has not finished also
            // fails this check and is shut down.
            synchronized (details) {
                if (!details.isTimeOffsetProcessed()) {
                    Log.d(TAG, "sync response timed out.  Just flag the clock as the same as ours.");
                    processFailedClockSyncResponse(sl);
                }
            }
        }
    }

    public ApplicationLayer(Context context, DeviceInformation deviceInformation,
                            MessageDispatcher dispatcher, ViewportDelegate vpDelegate) {
        this.context = context;
        setDeviceInformation(deviceInformation);
        this.dispatcher = dispatcher;
        this.vpDelegate = vpDelegate;

        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);

        boardConfig = new BoardConfigReader(this.context.getContentResolver());
    }

    /**
     * Iterate through all our connected sessions.
     * and disconnect from all our peers.
     */
    public void disconnectAllPeers() {
        Iterator<SessionLayer> sessions = openSessions.keySet().iterator();

        while (sessions.hasNext()) {
            sessions.next().transportLayer().transportLayerShouldInitiateShutdown();
        }
    }

    public void startCollectingTrafficStats() {

        Log.d(TAG, "startCollectingTrafficStats()");
        for (SessionLayer sl : openSessions.keySet()) {

            // Start collecting for this session only if it hasn't already started
            SessionDetails sd = openSessions.get(sl);
            // A listener is created when none is attached. stopCollectingTrafficStats detaches
            // it, so a later start creates a new one for that session.
            if (sd != null && sd.getListener() == null) {
                TransportListener listener = new TransportListener(sl);

                sd.setTransportListener(listener);

                Log.d(TAG, "startCollectingTrafficStats() initiating listener for session: " + sl);
                listener.startCollectingTrafficStatistics();
            }
        }
    }

    public void stopCollectingTrafficStats() {

        Log.d(TAG, "stopCollectingTrafficStats()");
        for (SessionLayer sl : openSessions.keySet()) {
            SessionDetails sd = openSessions.get(sl);
            if (sd != null && sd.getListener() != null) {
                Log.d(TAG, "stopCollectingTrafficStats() Stopping traffic stats collection for session: " + sl);
                sd.getListener().stopCollectingTrafficStatistics();
                sd.setTransportListener(null);
            }
        }
    }

    /**
     * Return session details for the given session.
     *
     * @param session
     * @return details or null if there's no details
     */
    public SessionDetails getSessionDetails(SessionLayer session) {
        return openSessions.get(session);
    }

    /**
     * Gets a session we're currently connected to if one is available.
     *
     * @return Retrieves whatever session we have registered based on iteration, or null if we have none
     */
    public SessionLayer getPrimarySession() {
        // obtain our primary session if we have one
        if (openSessions.size() == 0) {
            return null;
        }
        // HashMap order is neither insertion nor connection order. "Primary" is whichever key
        // iterates first, and it can change when sessions are added or removed.
        return openSessions.keySet().iterator().next();
    }

    /**
     * Sets the presentation layer directly.
     *
     * @param presLayer Presentation layer to use
     */
    public void testHookSetPresentationLayer(WhiteboardLitePresentationLayer presLayer) {
        presentLayer = presLayer;
    }

    public Rect getCurrentViewport() {

        if (vpDelegate == null)
            return null;

        return vpDelegate.getCurrentViewport();
    }
    
    /**
     * Sets workspace boundary information for mapping screen <--> workspace coords
     * @param workspaceSp boundaries
     */
    public void setWorkspaceBounds(Rect workspaceSp) {
    	workspaceBounds = workspaceSp;
    }
    
    /**
     * Gets workspace boundary information for mapping screen <--> workspace coords
     */
    public Rect getWorkspaceBounds() {
    	return workspaceBounds;
    }

    public boolean isRemoteSharingDisabled() {
        return boardConfig.querySharingDisabled();
    }
    /**
     * Testing convenience
     * @param cfg
     */
    void testHookSetBoardConfig(BoardConfigReader cfg) {
        boardConfig = cfg;
    }

    public void setWBLoadingMonitor( IWBLoadingMonitor monitor) {
        loadingMonitor = monitor;
    }
    
    /**
     * Sets a listener object to be notified of pending connection and inking events 
     * @param listenerToSet
     */
    public void setListener(Listener listenerToSet) {
    	listener = listenerToSet;
    }
    
    public void setProtocolBridge(IKappProtocolIntegrator pi) {
        integrator = pi;
    }
    /**
     * Returns the context associated with our application layer instance.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Gets the device information for our local device.
     *
     * @return Location of the device info, or null if we haven't been initialized yet.
     */
    public DeviceInformation getDeviceInformation() {
        return deviceInformation;
    }

    /**
     * Stores the local device information and marks it in use according to the current connection state.
     *
     * @param deviceInformation Our local device info
     */
    public void setDeviceInformation(DeviceInformation deviceInformation) {
        this.deviceInformation = deviceInformation;
        if (deviceInformation == null) return;
        // The in-use flag reflects the connection state at the moment of the call. Later changes
        // are applied through updateDeviceInUse.
        deviceInformation.setInUse(isConnected());
    }

    /**
     * Tells whether we're connected or not
     *
     * @return 1 (connected) if we have open sessions, otherwise 0
     */
    public int getConnectedState() {
        // The same 0/1 values are sent as STATE_INFO in the connection-state broadcast.
        return openSessions.isEmpty() ? 0 : 1;
    }

    /**
     * Convenience method for knowing whether a particular state is connected or not
     *
     * @return Whether there's an open session or not
     */
    public boolean isConnected() {
        return getConnectedState() == 1;
    }

    /**
     * Notify whoever is interested in a connected state change
     */
    public static void notifyConnectedStateChange(Context context, int connectedState, int disconnectReason) {
        Log.d(TAG, "Notify connected state changed: " +
                "new state: " + connectedState + ", reason: " + disconnectReason);

        Intent intent = new Intent("com.norletor.intent.action.KBS_CONNECTION_STATE_CHANGED");
        intent.putExtra("STATE_INFO", connectedState);
        // DisconnectReason is attached only for a disconnect with a non-zero reason.
        if (connectedState == 0
                && disconnectReason != 0) {
            intent.putExtra("DisconnectReason", disconnectReason);
        }
        context.sendBroadcast(intent);
    }

    private void notifyArchiveBoard(int actionInfo, String extraTitle) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            // Action codes: 0 archives ink, 1 restores ink, 2 marks a completed sync.
            Log.d(TAG, "Notify archive board: " + (
                            (actionInfo == 0) ? "Archive ink" :
                            (actionInfo == 1) ? "Restore ink" :
                            (actionInfo == 2) ? "Sync completed" :
                                    "Unknown action --> " + actionInfo
                    )
            );
        }

        Intent intent = new Intent("com.norletor.intent.action.KBS_ARCHIVE_BOARD_INK");
        intent.putExtra("ACTION_INFO", actionInfo);
        // The title extra is omitted when the title is null or empty.
        if (extraTitle != null && !"".equals(extraTitle)) {
            intent.putExtra("TITLE", extraTitle );
        }
        context.sendBroadcast(intent);

        // Only the archive action (0) disables ink. Restore and sync-completed do not.
        if (actionInfo == 0 && listener != null) {
            listener.disableInkUntilBoardStateArchived();
        }
    }

    private void notifySnapshotEnabledChange() {
        boolean enabled = areSnapshotsAllowed();

        Log.d(TAG, "Notify snapshot enabled changed: " + enabled);

        Intent intent = new Intent("com.norletor.intent.action.KBS_SNAPSHOT_ENABLED_CHANGED");
        intent.putExtra("ENABLED", enabled);
        context.sendBroadcast(intent);
    }

    private void notifyRemotePeerTimeSynchronized( long pilotEpochTimeMillis ) {
        Log.d(TAG, "Notify remote peer time synchronized: " + pilotEpochTimeMillis + " --> " + new Date(pilotEpochTimeMillis));

        Intent intent = new Intent("PeerTimeSynchronized");
        intent.putExtra("PeerTimeEpoch", pilotEpochTimeMillis);
        context.sendBroadcast(intent);
    }


    /**
     * Tells whether the primary session is connected to a remote board.
     *
     * @return Whether the current connection is to a remote board or not
     */
    public boolean isRemote() {

         // assume that a connection is managed by the primary session (if it exists)
        if (openSessions.isEmpty()) {
        	return false;
        }
        // The map is non-empty here, so details exist. Unknown remoteness reads as false.
        Boolean remote = getPrimarySessionDetails().isRemote();
        return remote != null ? remote : false;
    }

    /**
     * Tells whether snapshots are allowed for the primary session, if one is available.
     */
    public boolean areSnapshotsAllowed() {
        if (openSessions.isEmpty()) {
            return false;
        }
        return Boolean.valueOf(getPrimarySessionDetails().areSnapshotsAllowed());
    }

    private void updateDeviceInUse(boolean inUse, MultiNetworkLayer mNetLayer) {
        deviceInformation.setInUse(inUse);
    }

    /**
     * Registers ourselves to derive new connection information on event
     */
    public void listenTo( MultiNetworkLayer mNetLayer ) {
        // Replaces any earlier watcher. stopListeningTo removes only the most recent one.
        mNetLayer.addEventListener( watcher=new NetWatcher(), true);
    }

    /**
     * Unregisters ourselves listening from the multi-network layer
     *
     * @param mNetLayer
     */
    public void stopListeningTo(MultiNetworkLayer mNetLayer) {
        mNetLayer.removeEventListener(watcher, true);
    }

    /**
     * Blocks until we're notified that advertising has stopped, or the timeout elapses.
     *
     * @param mNetLayer
     * @param timeoutMillis Reasonable upper bound maximum time this will take
     */
    public void waitUntilStopAdvertising(MultiNetworkLayer mNetLayer, long timeoutMillis) {
        // The timeout is measured on the network layer's clock. If listenTo was never called,
        // watcher is null and this returns at once.
        long s = mNetLayer.networkLayerCurrentTimeMillis();
        // wait until we receive our notification that we're no longer advertising, or we time out
        if( watcher!=null )
            while (watcher.isAdvertising() && (mNetLayer.networkLayerCurrentTimeMillis() - s) < timeoutMillis) {
                try {
                    synchronized (watcher) {
                        // The wait is bounded to WAIT_QUANTUM (100 ms). A missed notify therefore
                        // delays the recheck by at most 100 ms, and the loop never blocks past the
                        // timeout by more than that.
                        watcher.wait(WAIT_QUANTUM);
                    }
                } catch (InterruptedException e) {
                    // An interrupt is logged and the loop keeps waiting. The interrupt is not
                    // passed on.
                    e.printStackTrace();
                }
            }
    }


    /**
     * Exports/serializes the current board state and returns a MessageReader used to access the packed data.
     *
     * @param maxAgeMillis passed on to the exporter
     *
     * @return Future<MessageReader> - provides access to the serialized data once it is packed.
     *      The export doesn't start while loadingMonitor reports loading.
     */
    public Future<MessageReader> storeWhiteboardState( long maxAgeMillis) {
        Log.d( TAG, "storeWhiteboardState()" );

        final Handler handy = new Handler( Looper.getMainLooper() );
        final BoardStateExporter exporter = new BoardStateExporter(integrator, maxAgeMillis );

        // Runs on the main thread. While loadingMonitor reports loading it reposts itself every
        // 100 ms with no upper limit, so the export can be held off indefinitely.
        handy.post(new Runnable() {
            @Override
            public void run() {
                if ((loadingMonitor!=null)&&loadingMonitor.isLoading() ) {
                    handy.postDelayed(this, 100); // retry until load completes
                } else {
                    Log.d(TAG, "Executing export.");
                    // From API 11 the task runs on the shared thread pool instead of the default
                    // serial executor.
                    if (Build.VERSION.SDK_INT >= 11) {
                        exporter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                    }
                    else
                        exporter.execute((Void[]) null);
                }
            }
        });
        // Returned at once, before the export has started.
        return exporter;
    }

    /**
     * Convenience method for obtaining the details instance for our current primary session, if we have one.
     *
     * @return details of the primary session, or null if there are no open sessions
     */
    public SessionDetails getPrimarySessionDetails() {
        if( openSessions.size() == 0 )
            return null;
        // A HashMap's values iterate in the same order as its keys, so this matches
        // getPrimarySession's session while the map is unchanged.
        return openSessions.values().iterator().next();
    }

    /**
     * Updates our stored session details for remoteness state
     *
     * @param sessionLayer  The session we're updating
     * @param isRemote      Whether the session should be marked remote, if not already known
     */
    public void updateSessionRemoteness(SessionLayer sessionLayer, boolean isRemote) {
        SessionDetails details = openSessions.get(sessionLayer);

        //sanity
        if (details == null) return;

        // Remoteness is written once per session. Later calls with either value are ignored.
        if (!details.isRemotenessKnown()) {
            details.setRemote(isRemote);
        }
    }

    /**
     * Updates our stored session details for snapshot allowance state
     */
    public void updateSnapshotsAllowed(SessionLayer session, boolean allow, boolean notify) {
        SessionDetails details = openSessions.get(session);

        //sanity
        if (details == null) return;

        // Broadcasts only on an actual change, and only when asked to.
        if (details.areSnapshotsAllowed() != allow) {
            details.setSnapshotsAllowed(allow);
            if (notify) {
                notifySnapshotEnabledChange();
            }
        }
    }

    /**
     * A failed or timed-out clock sync ends the whole session, not just the sync.
     */
    private void processFailedClockSyncResponse(SessionLayer session) {
        Log.d(TAG, "processFailedClockSyncResponse()");
        session.transportLayer().transportLayerShouldInitiateShutdown();
    }

    private void processClockSynchResponseForSession(SessionLayer session, long peerTime) {

        Log.d(TAG, "processClockSynchResponseForSession( " + peerTime + " )");

        SessionDetails details = openSessions.get(session);
        //sanity check
        if (details == null) return;

        synchronized (details) {
            // Store time diff between local device and peer
            details.setRemoteTime(peerTime);

            // A sync deferred until the clock offset is known is started here, once only, since
            // the flag is cleared afterwards. presentLayer must be set whenever a sync is pending.
            if( details.isSyncPending() ) {
                presentLayer.triggerPendingSync();
                details.setSyncPending(false);
            }
        }

        // Broadcast outside the lock.
        notifyRemotePeerTimeSynchronized(peerTime);
    }

    /**
     * Convenience method for presentation layer to use when it has determined that a sync request is OK to allow.
     */
    public void setFutureForSyncBegin(Future<Void> result) {
        Log.d(TAG, "setFutureForSyncBegin enter");
        // The future goes to the primary session, which may not be the one whose sync was allowed.
        SessionDetails details = getPrimarySessionDetails();
        if (details == null) {
            // this means that by the time the sync/connection was allowed, it was no longer
            // available
            Log.d(TAG, "setFutureForSyncBegin: primary session is not available");
            return;
        }
        synchronized(details) {
            details.setRemoteTimeFuture(result);
        }
    }

    public void onWifiDirectUpdateFinished() {
        // no-op
    }
    public void addOutboundMessage(Message m) {
        Log.d(TAG, "addOutboundMessage("+m+")");
        if( presentLayer!=null )
            presentLayer.addMessage(m);
    }
    /**
     * Watches the multi-network layer for advertising state and for connections being established or abolished.
     */
    private class NetWatcher extends SimpleMultiNetworkEventListener {
        private boolean advertising =false;

        @Override
        public void networkLayerWillSendOutgoingPacketForConnection(NetworkLayer sessionLayer, Packet outgoingPacket, SessionLayer session) {
        }

        @Override
        public void multiNetworkLayerDidStartAdvertising(MultiNetworkLayer multiNetworkLayer, DeviceInformation localInfo) {
            synchronized(this) {
                advertising = true;
                // Wakes waitUntilStopAdvertising so it rechecks the flag without waiting out its
                // quantum.
                notify();
            }
        }

        @Override
        public void multiNetworkLayerDidStopAdvertising(MultiNetworkLayer multiNetworkLayer) {
            synchronized(this) {
                advertising = false;
                notify();
            }
        }

        @Override
        public void multiNetworkLayerDidEstablishConnection(MultiNetworkLayer mNetLayer, SessionLayer sessionLayer)
        {
            // Captured before the new session is added to openSessions, so only the first
            // concurrent connection broadcasts state 1 and marks the device in use.
            final boolean isConnected = isConnected();

            // Attach our core listener
            sessionLayer.addEventListener(sessionLayerEventListener, true);

            sessionLayer.sessionLayerShouldRequestClockConfiguration(new NTP.Configurator(15));
            sessionLayer.sessionLayerShouldProvideClockConfiguration(null);

            if (!isConnected) {
                notifyConnectedStateChange(context, 1, 0);

                updateDeviceInUse(true, mNetLayer);

            }

            if (presentLayer == null) {
                // One presentation layer is shared by all sessions and created lazily. It is reset
                // on every new connection, and each session gets its own fork of it below.
                presentLayer = new WhiteboardLitePresentationLayer(ApplicationLayer.this, dispatcher);
            }
            presentLayer.presentationLayerShouldResetContent();
            
            SessionLayer effectiveSession = sessionLayer; // session to set the forked presentation layer on

            SessionDetails details = new SessionDetails();

            // This must come before anything that looks the session up. After this, every
            // SessionDetails lookup for this session succeeds until the connection is abolished.
            openSessions.put(sessionLayer, details);

            try {
                // each session gets its own forked presentation layer
                effectiveSession.setPresentationLayer( presentLayer.presentationLayerShouldForkToHandleSession(effectiveSession) );
            } catch (IOException poo) {
                // a failed fork ends the session
                Log.e(TAG, "failed to fork presentation layer for session: " + effectiveSession, poo);
                effectiveSession.transportLayer().transportLayerShouldInitiateShutdown();
            }

        }

        @Override
        public void multiNetworkLayerDidAbolishConnection(MultiNetworkLayer multiNetworkLayer, SessionLayer sessionLayer) {
            Log.d(TAG, "multiNetworkLayerDidAbolishConnection");

            // Remove core listener
            // was added multiNetworkLayerDidEstablishConnection()
            sessionLayer.removeEventListener(sessionLayerEventListener, true);

            // remove presentation layer
            sessionLayer.setPresentationLayer(null);

            // Read before teardown continues. It becomes the disconnect reason in the broadcast at
            // the end of this method.
            int type = sessionLayer.transportLayer().transportLayerShutdownType();

            // session can no longer be used
            updateSnapshotsAllowed(sessionLayer, false, true /* notify */);

            final SessionDetails details = openSessions.remove(sessionLayer);

            boolean isConnected = isConnected();
            // The shared presentation layer is reset and dropped only with the last session. The
            // next connection builds a new one.
            if (!isConnected) {
                updateDeviceInUse(false, multiNetworkLayer);
                presentLayer.presentationLayerShouldResetContent();
                presentLayer = null;
            }

            // restore board ink if the last remote session went away
            if (!isConnected && details.isRemote()) {

                Log.d(TAG, "Board is no longer connected.");

                if (listener != null) {
                    listener.onBeforeRestoreBoardInk();
                }
                notifyArchiveBoard(1, null);
            }

            // Evaluated after removal, so this reports 0 only when the last session has gone.
            notifyConnectedStateChange( context, getConnectedState(), type);
        }

        // expose our state of advertising
        public boolean isAdvertising() {
            return advertising;
        }

    }

}
