/*
 * Android service that links a whiteboard workspace to remote peers over Bluetooth. onStartCommand
 * builds a message dispatcher, ink poll and processing threads, one broadcast receiver and two
 * settings observers, then brings Bluetooth up; once that works and settings allow, it runs a
 * Server around an ApplicationLayer that carries protocol messages. Bound clients supply the
 * protocol bridge, workspace, converter and monitors in any order, and each setter replays into
 * whatever already exists. Broadcasts drive connection, peer time sync and adapter state: a
 * connection holds the poll thread on timeSynced until a peer time arrives. Viewport changes from
 * ViewportManager are deduplicated and queued as Viewport messages, and Bluetooth start and stop
 * synchronize on the service instance in three methods.
 */
package com.norletor.enw.kapp.board.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SMARTBuild;
import android.util.Log;

import com.fendevio.core.EUI;
import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.DeviceReset;
import com.fendevio.protocol.KappBoardModelInfo;
import com.fendevio.protocol.Message;
import com.fendevio.protocol.PairingUrl;
import com.fendevio.protocol.Snapshot;
import com.fendevio.protocol.Viewport;
import com.fendevio.protocol.android.BluetoothNetworkLayer;
import com.norletor.enw.kapp.board.coreInterface.ApplicationLayer;
import com.norletor.enw.kapp.board.coreInterface.RemoteMessageListener;
import com.norletor.enw.kapp.board.coreInterface.ViewportDelegate;
import com.norletor.enw.kapp.board.dispatch.MessageDispatcher;
import com.norletor.enw.kapp.board.dispatch.MessageInjector;
import com.norletor.enw.kapp.board.service.util.ViewportManager;
import com.norletor.enw.kapp.board.util.ControlledFuture;
import com.norletor.enw.kapp.board.util.IAsyncWorkspaceLiteAdapter;
import com.norletor.enw.whiteboardlite.IKappProtocolIntegrator;
import com.norletor.enw.whiteboardlite.IRemoteInkService;
import com.norletor.enw.whiteboardlite.IScreenPixelsUnitConverter;
import com.norletor.enw.whiteboardlite.ITapGestureListener;
import com.norletor.enw.whiteboardlite.settings.IApplySettings;
import com.norletor.kapp.rclogger.RCLog;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Scanner;
import java.util.concurrent.Future;

/**
 * Acts as its own viewport delegate, tap listener and application-layer listener, so callbacks
 * from ApplicationLayer, ViewportManager and the workspace all land on this one instance; most
 * fields stay null until onStartCommand or the client setters fill them.
 */
public class KappBoardService extends Service implements IKappService, ApplicationLayer.Listener, ViewportDelegate, ITapGestureListener, ViewportManager.Delegate {
    /**
     * Name passed to KappBoardModelInfo.modelByName when the default device information is built.
     */
    public static final String KAPP_IQ_MODEL_INFO_BY_NAME = "kappIQ";
    /**
     * Read whole by initDeviceInformation to set the serial number; when the file is absent the
     * default serial stays.
     */
    public static final String SERIAL_NUMBER_FILE = "/sys/class/android_usb/f_accessory/device/iSerial";
    /**
     * Broadcast action that, like a user switch or a platform update, makes the receiver
     * disconnect all peers.
     */
    public static final String WIFI_UPDATE_TRIGGER_KEY = "com.norletor.wifiupdate.trigger";
    private static final String TAG = "KappBoardService";
    private static final String WBL_PROCESS_THREAD_NAME = "WBL Processing";
    /**
     * Bounds the loop in initDeviceInformation that waits for a Wi-Fi MAC address; the loop starts
     * at 1, so it makes 19 tries with 100 ms sleeps, about 1.9 s at most.
     */
    private static final int WIFI_DIRECT_RETRIES_COUNT = 20;
    /**
     * Width and height of one default viewport in protocol units; reported as the physical size,
     * returned as the normalize sizes and used to round workspace bounds up to whole viewports.
     */
    private static final int KAPP_IQ_60_INCH_WIDTH = 14770;
    private static final int KAPP_IQ_60_INCH_HEIGHT = 8308;
    /**
     * Divisor applied to micrometer values in ensureBoundsInitialized, so 1,000,000 micrometers
     * become 10,000 units.
     */
    private static final int KAPP_UNITS_PER_MICROMETER = 100;
    /**
     * Opaque value kept for clients through the user-defined object getter and setter; the service
     * itself never reads it.
     */
    Object _userDefinedObject;
    /**
     * StartNotRequested normally; Disabled only through the test hook, which blocks static
     * Bluetooth init; ShouldStart marks a start deferred until requirements are met.
     */
    private BluetoothReadiness btReadiness = BluetoothReadiness.StartNotRequested;
    /**
     * Stream handed to the Bluetooth static init and to each Server.
     */
    private PrintStream logger = System.out;
    private final LocalBinder binder = new LocalBinder();
    /**
     * True once BluetoothNetworkLayer static init succeeded; cleared when the adapter turns off or
     * the service is destroyed, and checked before a settings change or the remote-connections
     * switch starts a server.
     */
    private boolean btInitialized = false;

    private ApplicationLayer applicationLayer;

    /**
     * Workspace extent in protocol units, derived once from canvasBounds through the converter and
     * then kept; pushed to each new ApplicationLayer.
     */
    private Rect workspaceBounds;
    /**
     * Canvas extent taken from the workspace future, fetched on the first connection that finds a
     * workspace.
     */
    private RectF canvasBounds;
    /**
     * Looper thread for WBLProcessingHandler; started together with the poll thread in
     * startProcessingThreads.
     */
    private HandlerThread wblProcThread = null;
    private WBLProcessingHandler wblProcHandler;
    /**
     * Package-visible so tests can replace it; a connection or a peer time reset can make it wait
     * on a future.
     */
    WBLPollThread wblPollThread;
    private ViewportManager viewportManager = null;
    private IAsyncWorkspaceLiteAdapter workspace;
    private BroadcastReceiver receiver;
    private Handler defaultHandler;
    private WBLMessageListener listener;
    private IKappProtocolIntegrator bridge;
    private MessageDispatcher dispatcher;
    private HandlerThread dispatcherThread;
    private MessageInjector kbsInjector;
    private IRemoteInkService remoteInkService;
    private Server server;
    private ConnectedPeerTimestampProvider timestampProvider;
    private Handler btControlHandler;
    private BoardConfigReader boardConfigReader;
    private IScreenPixelsUnitConverter converter;
    /**
     * Last rect handed to sendUpdatedViewport, used to drop repeated viewport updates.
     */
    private Rect lastSentViewport = null;
    private boolean testDisableViewportPinning = false;
    private boolean btServicesEnabled = false;
    private ContentObserver sharingEnabledObserver;
    private ContentObserver btServicesEnabledObserver;
    /**
     * Boxed, but compared with a primitive in setRemoteConnectionsEnabled, where it unboxes;
     * starts true, so the first successful Bluetooth init starts a server.
     */
    private Boolean remoteConnectionsEnabled = true;
    /**
     * Both callbacks from Server are accepted and ignored, so a failed or finished server stays in
     * the server field until stopServer clears it.
     */
    private Server.Delegate serverDelegate = new Server.Delegate() {
        @Override
        public void serverFailed() {

        }

        @Override
        public void serverFinished() {

        }
    };
    private boolean ignoreFirmwareTask = false;
    /**
     * Future the poll thread waits on after a connection; reset on connect, completed with true
     * when a peer time arrives and with false on disconnect.
     */
    private ControlledFuture timeSynced = new ControlledFuture();
    /**
     * Overridden by the ENABLE_BLE_SUPPORT extra of each start intent and passed to every Server
     * before it starts.
     */
    private boolean mEnableBLESupport = true;
    private IApplySettings settings;
    private IWBLoadingMonitor loadingMonitor;
    /**
     * When true, onStartCommand initializes again even after an application layer exists.
     */
    private boolean mIsInTestMode = false;

    @Override
    public Rect getCurrentViewport() {
        // The manager exists only after a non-null workspace was set, so callers get null before
        // that.
        if (viewportManager == null) {
            Log.w(TAG, "Unable to communicate viewport as coordinate mapping is not defined.");
            return null;
        }
        return viewportManager.getCurrentViewport();
    }

    @Override
    public int getViewportTetherState() {
        // Always reports 0; tether changes reach clients only through the broadcast in
        // notifyTetherStateChange.
        return 0;
    }

    @Override
    public void onSingleTapAnnotation(int annotationId, float x, float y) {
        Log.d(TAG, "onSingleTapAnnotation(" + annotationId + ", x, y = " + x + ", " + y);
    }

    @Override
    public void onSingleTapCanvas(int pointerId, boolean isClick, float x, float y) {
        Log.d(TAG, "onSingleTapCanvas(" + pointerId + ", " + isClick + ", x, y = " + x + ", " + y);
    }

    public void testHookDisableViewportPinning(boolean pinned) {
        testDisableViewportPinning = pinned;
    }

    @Override
    public void viewportUpdated(Rect rect) {
        Log.d(TAG, "viewportUpdated(" + rect + ")");
        // Rect.equals compares the four edges, so only a change in position or size is sent; the
        // first update always goes out.
        if (lastSentViewport == null || !lastSentViewport.equals(rect)) {
            lastSentViewport = rect;
            sendUpdatedViewport(rect);
        } else {
            Log.d(TAG, "Current viewport matches last communicated viewport.  Ignoring.");
        }
    }

    @Override
    public void notifyTetherStateChange(int newState) {
        Log.d(TAG, "Notify tethering state changed: " + newState);
        // The new state rides in the STATE_INFO extra, the same key the connection-state broadcast
        // uses.
        Intent broadcast = new Intent("com.norletor.intent.action.KBS_VIEWPORT_TETHERING_CHANGED");
        broadcast.putExtra("STATE_INFO", newState);
        sendBroadcast(broadcast);
    }

    @Override
    public Integer getNormalizeToKappHorizontalSize() {
        return KAPP_IQ_60_INCH_WIDTH;
    }

    @Override
    public Integer getNormalizeToKappVerticalSize() {
        return KAPP_IQ_60_INCH_HEIGHT;
    }

    @Override
    public Rect getWorkspaceBounds() {
        return workspaceBounds;
    }

    public void testHookSetDispatcherThread(HandlerThread thread) {
        this.dispatcherThread = thread;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Registers this service as listener, then replays any bridge, workspace bounds and loading
     * monitor set before the layer existed, so those setters may run before or after startServer.
     */
    void setApplicationLayer(ApplicationLayer layer) {
        applicationLayer = layer;
        applicationLayer.setListener(this);
        if (bridge != null) {
            applicationLayer.setProtocolBridge(bridge);
        }
        if (workspaceBounds != null) {
            applicationLayer.setWorkspaceBounds(workspaceBounds);
        }
        if (loadingMonitor != null) {
            applicationLayer.setWBLoadingMonitor(loadingMonitor);
        }
    }

    /**
     * Test mode will allow the service to continue initialization behaviors such as
     * registering receivers and constructing dependencies.
     * False = Real clients of the service should NOT enable this behavior.
     */
    public void setTestMode(boolean isTest) {
        mIsInTestMode = isTest;
    }

    @Override
    public MessageDispatcher getMessageDispatcher() {
        return dispatcher;
    }

    @Override
    public boolean isRemoteSession() {
        // Without an application layer, which only startServer creates, there is no session and
        // the answer is false.
        if (!initialized()) {
            return false;
        }
        return applicationLayer.isRemote();
    }

    @Override
    public void setWBLoadingMonitor(IWBLoadingMonitor monitor) {
        // Kept so a layer created later receives it through setApplicationLayer.
        loadingMonitor = monitor;
        if (initialized()) {
            applicationLayer.setWBLoadingMonitor(monitor);
        }
    }

    public void clearBoard() {
        // Resets strokes and injects the message through kbsInjector, whose own listener ignores
        // incoming messages; onStartCommand must have run for the injector to exist.
        DeviceReset msg = new DeviceReset(1);
        msg.setResetStrokes(true);
        kbsInjector.injectMessage(msg);
    }

    @Override
    public void setRemoteInkService(IRemoteInkService service) {
        remoteInkService = service;
        Log.d(TAG, "Setting timestamp provider in remote ink service.");
        // Hands over the current provider; a failed peer time update later builds a new provider
        // and passes that one again.
        remoteInkService.setTimestampProvider(timestampProvider);
    }

    @Override
    public void setRemoteConnectionsEnabled(boolean enabled) {
        // Shares the lock with initializeBluetooth and shutdownBluetooth, so btInitialized and
        // server are read consistently with them.
        synchronized (this) {
            // Only a real change acts: enabling starts a server just when Bluetooth is initialized
            // and none runs, while disabling stops any running server.
            if (remoteConnectionsEnabled != enabled) {
                remoteConnectionsEnabled = enabled;

                if (enabled) {
                    if (btInitialized && server == null) {
                        startServer();
                    }
                } else {
                    stopServer();
                }
            }
        }
    }

    /**
     * Test hook to set the polling thread for the ink processing system.
     */
    public void testHookSetWBLPollThread(WBLPollThread thread) {
        wblPollThread = thread;
    }

    /**
     * Prevent ink processing until any existing renderer frames have been archived.  This method
     * will register appropriate hooks into the ink processing system itself, tied to the future
     * provided by the workspace.
     */
    @Override
    public void disableInkUntilBoardStateArchived() {
        Log.d(TAG, "disableInkUntilBoardStateArchived()");

        // Both are needed: the listener holds the query and the workspace answers it.
        if (workspace != null && listener != null) {
            Log.d(TAG, "Disabling ink injection");
            // The query is a callback, so each call reads the current workspace field and asks it
            // again for a fresh future.
            listener.setInkInjectFutureQuery(new IShouldWaitQuery() {
                @Override
                public Future<Boolean> query() {
                    return workspace.canStartInjectingInk();
                }
            });
        } else {
            Log.w(TAG, "Unable to disable ink injection.");
        }
    }

    @Override
    public void onBeforeRestoreBoardInk() {
        // Drops all queued messages and outstanding workspace operations before board ink is
        // restored.
        clearPendingMessages();
    }

    /**
     * Clears each stage that exists, from the message listener through the bridge and remote ink
     * service to the workspace; a workspace that throws while cancelling is logged and skipped.
     */
    private void clearPendingMessages() {
        if (listener != null) {
            Log.d(TAG, "Clear pending messages in WBLMessageListener");
            listener.clearPendingMessages();
        }
        if (bridge != null) {
            Log.d(TAG, "Clear pending messages in KappProtocolIntegrator");
            bridge.clear();
        }
        if (remoteInkService != null) {
            Log.d(TAG, "Clear pending messages in RemoteInkService");
            remoteInkService.clear();
        }
        if (workspace != null) {
            Log.d(TAG, "Clear pending messages in WB Workspace");
            try {
                workspace.cancelOutstandingOperations();
            } catch (Exception e) {
                Log.d(TAG, "WB Workspace is not available/ready");
            }
        }
    }

    private void sendUpdatedViewport(Rect rect) {
        // Every update is sent tethered and following, with the rect edges copied as left, top,
        // right, bottom.
        Viewport updated = new Viewport();
        updated.setTether(true);
        updated.setFollow(true);

        // Populate timestamp (if available).
        if (timestampProvider != null) {
            updated.setTimestamp(timestampProvider.generateTimestamp());
        }

        updated.setRect(rect.left, rect.top, rect.right, rect.bottom);
        Log.d(TAG, "Sending updated viewport: " + updated);

        // Dropped when no application layer exists yet; viewportUpdated has already stored the
        // rect as last sent.
        if (applicationLayer != null) {
            applicationLayer.addOutboundMessage(updated);
        }
    }

    public void testHookSetMessageListener(WBLMessageListener listener) {
        this.listener = listener;
    }

    public void testHookSetViewportManager(ViewportManager viewportManager) {
        this.viewportManager = viewportManager;
    }

    /**
     * Test hook for disabling Bluetooth from initializing, stopping itself from affecting unit
     * tests.
     */
    void testHookSetDisableBluetooth(boolean value) {
        btReadiness = value ? BluetoothReadiness.Disabled : BluetoothReadiness.StartNotRequested;
    }

    /**
     * Test hook for disabling the contents of the firmware task.
     */
    void testHookSetDisableFirmwareTask(boolean value) {
        ignoreFirmwareTask = value;
    }

    /**
     * Test hook for setting the ink processing handler used for WBL computations.
     */
    void testHookSetWBLProcessingHandler(WBLProcessingHandler handler) {
        this.wblProcHandler = handler;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");
        // Initialized means a server-backed application layer exists; a start before that, or in
        // test mode, falls through and builds the dispatcher and readers again.
        if (initialized() && !mIsInTestMode) {
            return START_STICKY;
        }

        // A new provider replaces any earlier one on each pass; a remote ink service set before
        // keeps the old one until setRemoteInkService runs again.
        timestampProvider = new ConnectedPeerTimestampProvider();
        boardConfigReader = new BoardConfigReader(getContentResolver());
        btControlHandler = new Handler();
        // The dispatcher thread survives repeated starts or comes from the test hook, but a new
        // MessageDispatcher is built on its looper on every pass.
        if (dispatcherThread == null) {
            Log.d(TAG, "Starting handler thread for dispatcher.");
            dispatcherThread = new HandlerThread("Message dispatcher");
            dispatcherThread.start();
        } else {
            Log.d(TAG, "Dispatcher thread already running.  Not restarting.");
        }
        dispatcher = new MessageDispatcher(dispatcherThread.getLooper());
        // Registering a no-op listener yields the injector the service uses for its own messages,
        // such as snapshot requests and board resets.
        kbsInjector = dispatcher.registerListener(new RemoteMessageListener() {
            @Override
            public void remoteMessageReceived(Message message) {
                // Ignored; local:  not needed.
            }
        });

        // A null intent, as on a sticky restart, keeps the previous flag.
        mEnableBLESupport = intent != null ? intent.getBooleanExtra("ENABLE_BLE_SUPPORT", mEnableBLESupport) : mEnableBLESupport;

        defaultHandler = new Handler();
        registerReceivers();
        registerSharingEnabledObserver();
        registerEnableBtServicesObserver();
        // Read before Bluetooth starts because startServer refuses to run while this flag is
        // false.
        btServicesEnabled = boardConfigReader.queryBtServicesEnabled();

        // Order matters: the adapter is switched per settings, static init may then start the
        // server, the threads start, and only then can ink processing use the poll and processing
        // threads. An exception skips the rest of the chain, is only logged, and START_STICKY is
        // still returned.
        try {
            adjustBluetoothState();
            initializeBluetooth();
            startProcessingThreads();
            initInkProcessing();
        } catch (Exception e) {
            e.printStackTrace(System.err);
            Log.d(TAG, "Caught exception: " + e);
        }
        return START_STICKY;
    }

    private void registerReceivers() {
        // A start before the Bluetooth server is up comes here again; the earlier receiver goes.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // One receiver covers board clear, boot, screen on, adapter state, peer time sync,
        // connection state, pairing, pen down, statistics, and three triggers that disconnect all
        // peers.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.norletor.enw.kapp.board.service.CLEAR_MESSAGE_HISTORY");
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("PeerTimeSynchronized");
        filter.addAction("com.norletor.intent.action.KBS_CONNECTION_STATE_CHANGED");
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction("com.norletor.enw.kapp.board.service.PEN_OR_ERASER_DOWN");
        filter.addAction("com.norletor.intent.action.KBS_START_COLLECTING_STATISTICS");
        filter.addAction("com.norletor.intent.action.KBS_STOP_COLLECTING_STATISTICS");
        filter.addAction("norletor.intent.action.BEFORE_AOSP_UPDATE");
        filter.addAction(KappBoardService.WIFI_UPDATE_TRIGGER_KEY);
        filter.addAction(Intent.ACTION_USER_BACKGROUND);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }

                Log.d(TAG, "onReceive()" + intent);
                if (action.equals("com.norletor.enw.kapp.board.service.CLEAR_MESSAGE_HISTORY")) {
                    Log.d(TAG, "Received clear board action.");
                    clearBoard();
                } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                    Log.d(TAG, "Received boot completed; initializing Bluetooth.");
                    // Boot applies the saving setting to the adapter and retries static init.
                    adjustBluetoothState();
                    initializeBluetooth();
                } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                    Log.d(TAG, "Received wakeup event; Adjust Bluetooth state.");
                    adjustBluetoothState();
                } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    Log.d(TAG, "Bluetooth state changing.");
                    // ERROR is the fallback when the extra is missing; it matches no case, so
                    // nothing happens.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                        case BluetoothAdapter.STATE_OFF:
                            Log.d(TAG, "Bluetooth now disabled.");
                            // Connected state 0, 0 is broadcast once the adapter is fully off; the
                            // server was already stopped at TURNING_OFF.
                            ApplicationLayer.notifyConnectedStateChange(getApplicationContext(), 0, 0);
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Log.d(TAG, "Bluetooth now enabled.");
                            initializeBluetooth();
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.d(TAG, "Bluetooth turning off now.");
                            shutdownBluetooth();
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.d(TAG, "Bluetooth turning on now.");
                            break;
                    }
                } else if (action.equals("PeerTimeSynchronized")) {
                    // 0 is both the default and a rejected value, so a missing extra never touches
                    // the provider.
                    long peerTimeEpoch = intent.getLongExtra("PeerTimeEpoch", 0);
                    if (peerTimeEpoch == 0) {
                        Log.e(TAG, "Received notice, but unable to identify connected peer time.  Not updating.");
                        return;
                    }
                    // On success only the provider's time moves, and resetFuture stays the
                    // already-completed future.
                    boolean updated = timestampProvider.setPeerTime(peerTimeEpoch);
                    Date d = new Date(peerTimeEpoch);
                    // Starts completed, so the application layer gets a finished future when no
                    // annotation reset is needed.
                    Future<Void> resetFuture = new ControlledFuture();
                    ((ControlledFuture) resetFuture).setComplete(true);
                    if (updated) {
                        Log.d(TAG, "Updated peer timestamp provider to " + d + ", system time: " + new Date());
                    } else {
                        // When the provider rejects the time, a new provider takes it, the remote
                        // ink service receives the new provider, and workspace annotation time
                        // codes are reset; the poll thread then waits on that reset future.
                        Log.d(TAG, "Timestamp can't be updated.  Resetting provider and regenerating timestamps.");
                        timestampProvider = new ConnectedPeerTimestampProvider();
                        timestampProvider.setPeerTime(peerTimeEpoch);
                        remoteInkService.setTimestampProvider(timestampProvider);
                        resetFuture = workspace.getAnnotationBulkUpdater().resetAnnotationsTimeCode(2000187392L);
                        if (wblPollThread != null) {
                            Log.d(TAG, "Flagging poll thread to wait on returned future.");
                            wblPollThread.setWaitOnFuture(resetFuture);
                        }
                    }

                    //Whether or not any updating or resetting was needed, indicate that the board has completed an initial synch
                    Log.d(TAG, "Time synchronized.  Flagging as complete if WBL poll thread waiting.");
                    // Completes the future a connection left the poll thread waiting on, whether
                    // or not a reset ran.
                    timeSynced.setComplete(true);

                    // The layer receives either the completed future or the annotation reset
                    // future.
                    applicationLayer.setFutureForSyncBegin(resetFuture);
                } else if (action.equals("com.norletor.intent.action.KBS_CONNECTION_STATE_CHANGED")) {
                    Log.d(TAG, "Connection state changed");
                    // STATE_INFO equal to 1 means connected; any other value, including a missing
                    // extra, is treated as a disconnect.
                    boolean connected = (1 == intent.getIntExtra("STATE_INFO", 0));

                    if (bridge != null) {
                        Log.d(TAG, "Clear pending messages in KappProtocolIntegrator");
                        bridge.clear();
                    }

                    // A connection first readies bounds and the viewport manager, then rearms
                    // timeSynced so the poll thread holds until a PeerTimeSynchronized broadcast
                    // completes it.
                    if (connected) {
                        Log.i(TAG, "Marking the poll thread as waiting on a completed (or cancelled) time synchronization.");
                        ensureBoundsInitialized();

                        timeSynced.reset();
                        if (wblPollThread != null) {
                            wblPollThread.setWaitOnFuture(timeSynced);
                        }
                    } else {
                        Log.d(TAG, "Moving to disconnected state.  Marking time sync future cancelled.");
                        // A timestamp is generated, then timeSynced is completed with false, which
                        // the log describes as cancelling it.
                        timestampProvider.generateTimestamp();
                        timeSynced.setComplete(false);
                        if (viewportManager != null) {
                            viewportManager.resetTetherState();
                        }
                    }

                } else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                    Log.d(TAG, "Pairing request received.");
                    // The pairing is confirmed by reflection on the device object; any failure is
                    // printed and the broadcast ends there.
                    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    // HACK:  Force confirmation.
                    try {
                        device.getClass().getMethod("setPairingConfirmation", boolean.class).invoke(device, true);
                        device.getClass().getMethod("cancelPairingUserInput", boolean.class).invoke(device);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                } else if (action.equals("com.norletor.enw.kapp.board.service.PEN_OR_ERASER_DOWN")) {
                    // Pen or eraser input on the board frees the viewport from the remote tether
                    // when a manager exists.
                    if (viewportManager != null) {
                        RCLog.d(TAG, "Disengaging viewport tether.");
                        viewportManager.disengageViewportTether();
                    } else {
                        RCLog.d(TAG, "Unable to disengage viewport, since manager null.");
                    }
                } else if (action.equals("com.norletor.intent.action.KBS_START_COLLECTING_STATISTICS")) {
                    Log.d(TAG, "Received INTENT_START_COLLECTING_STATISTICS.");
                    startCollectingTrafficStats();
                } else if (action.equals("com.norletor.intent.action.KBS_STOP_COLLECTING_STATISTICS")) {
                    Log.d(TAG, "Received INTENT_STOP_COLLECTING_STATISTICS.");
                    stopCollectingTrafficStats();
                } else if (action.equals(Intent.ACTION_USER_BACKGROUND) || action.equals("norletor.intent.action.BEFORE_AOSP_UPDATE")
                        || action.equals(WIFI_UPDATE_TRIGGER_KEY)) {
                    // User switch, platform update and Wi-Fi update triggers all drop every peer;
                    // without an application layer this does nothing.
                    disconnectAllPeers();
                }
            }
        };
        registerReceiver(receiver, filter);
    }

    /**
     * Locked like initializeBluetooth, so stopping and starting never interleave; after this the
     * next STATE_ON or boot runs static init again.
     */
    private void shutdownBluetooth() {
        synchronized (this) {
            stopServer();
            btInitialized = false;
        }
    }

    private void adjustBluetoothState() {
        // Saving enabled turns the adapter on; disabled turns it off except on models reporting a
        // scaler board, where the adapter is left alone. A false return from enable or disable is
        // only logged.
        boolean savingEnabled = boardConfigReader.querySavingWhiteboardsEnabled();
        BluetoothAdapter adapter = BluetoothNetworkLayer.getDefaultAdapter(this);
        if (savingEnabled) {
            Log.d(TAG, "Saving whiteboard enabled. Turn on bluetooth");
            if (!adapter.enable()) {
                Log.w(TAG, "Failed: Turn on bluetooth");
            }
        } else {
            if (!SMARTBuild.MODEL.isScalerBoard()) {
                Log.d(TAG, "Saving whiteboard disabled. Turn off bluetooth");
                if (!adapter.disable()) {
                    Log.w(TAG, "Failed: Turn off bluetooth");
                }
            }
        }
    }

    private void registerSharingEnabledObserver() {
        if (sharingEnabledObserver == null) {
            sharingEnabledObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    // Coalesce rapid changes; apply the new state after a one-second delay.
                    btControlHandler.removeCallbacksAndMessages(null);
                    btControlHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adjustBluetoothState();
                        }
                    }, 1000);
                }
            };
            // notifyForDescendants is false, so only the exact saving setting URI triggers this
            // observer.
            getContentResolver().registerContentObserver(BoardConfigReader.ENABLE_SAVING_WHITEBOARDS_URI, false, sharingEnabledObserver);
        }
    }

    private void registerEnableBtServicesObserver() {
        if (btServicesEnabledObserver == null) {
            btServicesEnabledObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    Log.d(TAG, "ENABLE_BT_SERVICES changed");
                    // btControlHandler is shared with the saving observer, so this also cancels
                    // that observer's pending task, and the other observer cancels this one's.
                    btControlHandler.removeCallbacksAndMessages(null);
                    btControlHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The setting is read again when the delayed task runs, so only its
                            // final value after a burst of changes counts.
                            btServicesEnabled = boardConfigReader.queryBtServicesEnabled();
                            Log.d(TAG, "ENABLE_BT_SERVICES changed: " + btServicesEnabled);
                            // Turning on starts a server only if Bluetooth is initialized and none
                            // runs; turning off stops it at once. This task runs outside the
                            // service lock.
                            if (btServicesEnabled) {
                                if (btInitialized && server == null) {
                                    startServer();
                                }
                            } else {
                                stopServer();
                            }
                        }
                    }, 1000);
                }
            };
            getContentResolver().registerContentObserver(BoardConfigReader.ENABLE_BT_SERVICES_URI, false, btServicesEnabledObserver);
        }
    }

    private void initializeBluetooth() {
        // With the requirements check returning true, execution goes on and a pending ShouldStart
        // is cleared back to StartNotRequested.
        if (!isBluetoothRequirementsFulfilled()) {
            btReadiness = BluetoothReadiness.ShouldStart;
            return;
        } else if (btReadiness == BluetoothReadiness.ShouldStart) {
            btReadiness = BluetoothReadiness.StartNotRequested;
        }

        synchronized (this) {
            // Snapshot of the flag, so a change during this call in either direction triggers one
            // pairing URL broadcast.
            boolean current = btInitialized;
            // Static init runs only when the adapter is on, Bluetooth is not yet initialized and
            // the test hook has not disabled it.
            if (BluetoothNetworkLayer.getDefaultAdapter(this).isEnabled()) {
                if (!btInitialized) {
                    if (!btReadiness.isDisabled()) {
                        Log.i(TAG, "Bluetooth adapter enabled.  Performing static init.");
                        // The static init result sets btInitialized; on success a server starts
                        // only if remote connections are allowed, and startServer also needs
                        // btServicesEnabled.
                        btInitialized = BluetoothNetworkLayer.networkLayerShouldPerformStaticInitialization(this, logger);
                        BluetoothNetworkLayer.setDisableBluetoothOnDeadlock(true);
                        if (btInitialized) {
                            Log.d(TAG, "Bluetooth initialized properly.");
                            if (remoteConnectionsEnabled) {
                                startServer();
                            }
                        } else {
                            Log.d(TAG, "Unable to initialize bluetooth.  Not starting service.");
                        }
                    } else {
                        Log.d(TAG, "Bluetooth disabled for unit testing or other reasons.  Not advertising.");
                    }
                } else {
                    Log.d(TAG, "Bluetooth already initialized.  Not doing again.");
                }
            } else {
                Log.w(TAG, "Unable to enable Bluetooth on the board.  Bluetooth will have to be enabled manually.");
            }

            if (current != btInitialized) {
                Log.d(TAG, "BT Initialized.  Broadcasting updated URL.");
                // Sent after startServer, so the URL comes from the new application layer; it is
                // null when no layer exists.
                notifyPairingURLChanged();
            }
        }
    }

    private void notifyPairingURLChanged() {
        // The URL may be null and is still put in the URL extra.
        String url = getPairingURL();
        Log.d(TAG, "Pairing URL changed: " + btInitialized + ", pairing URL: " + url);
        Intent intent = new Intent("com.norletor.intent.action.KBS_PAIRING_URL_CHANGED");
        intent.putExtra("URL", url);
        sendBroadcast(intent);
    }

    /**
     * Initialize the device information used to describe the Kapp.
     */
    DeviceInformation initDeviceInformation() {
        // Starts from defaults built from the default discovery URL, the direct-connection URL for
        // argument 0 and the model found by name; the fields below override them.
        DeviceInformation defaultInfo = DeviceInformation.getDefaultDeviceInformation(PairingUrl.getDefaultDiscoveryPairingUrl(), PairingUrl.getDefaultDirectConnectionPairingUrl(0), KappBoardModelInfo.modelByName(KAPP_IQ_MODEL_INFO_BY_NAME));

        File serialFile = new File(SERIAL_NUMBER_FILE);
        try {
            if (serialFile.exists()) {
                // The \\Z delimiter makes next() return the whole file content in one token.
                Scanner s = new Scanner(serialFile).useDelimiter("\\Z");
                try {
                    defaultInfo.setSerialNumber(s.next());
                } finally {
                    s.close();
                }
            }
        } catch (IOException e) {
            // A file that exists but cannot be opened becomes an unchecked exception thrown to the
            // caller, such as startServer.
            throw new RuntimeException(e);
        }

        // Security exchange and encryption are required, both passkeys are off and the device is
        // marked not analog.
        defaultInfo.setRequireSecurityExchange(true);
        defaultInfo.setRequireEncryption(true);

        defaultInfo.setRequireConnectionPasskey(false);

        defaultInfo.setRequireConfigurationPasskey(false);

        defaultInfo.setAnalog(false);

        // A value of -1 is skipped, leaving the default firmware version.
        final int buildVersion = SMARTBuild.PACKED_BUILD_VERSION;
        if (buildVersion != -1) {
            defaultInfo.setFirmwareVersion(buildVersion);
        }
        defaultInfo.setPhysicalWidth(KAPP_IQ_60_INCH_WIDTH);
        defaultInfo.setPhysicalHeight(KAPP_IQ_60_INCH_HEIGHT);

        String macAddr = null;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched on just long enough to read a MAC address, then restored to its
        // earlier state.
        boolean previousWifiState = wifiManager.isWifiEnabled();
        if (!wifiManager.isWifiEnabled())
            wifiManager.setWifiEnabled(true);
        // Polls up to 19 times, sleeping 100 ms after each null, so the caller may block about 1.9
        // s; an interrupt is printed and polling goes on.
        for (int i = 1; i < WIFI_DIRECT_RETRIES_COUNT; i++) {
            macAddr = getWFDMacAddress();
            if (macAddr == null) {
                Log.d(TAG, "going to sleep ");
                try {
                    Thread.sleep(100); //sleep 0.1 second
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                Log.d(TAG, "break");
                break;
            }
        }

        if (!previousWifiState)
            wifiManager.setWifiEnabled(false);

        Log.d(TAG, "received wifimac " + macAddr);
        // macAddr may still be null here when every try failed; it is passed to EUI.parse as it
        // is.
        defaultInfo.setWifimacaddr(EUI.parse(macAddr));
        return defaultInfo;
    }

    public DeviceInformation getDeviceInformation() {
        if (!initialized()) {
            return null;
        }

        // Null until startServer has built an application layer.
        return applicationLayer.getDeviceInformation();
    }

    @Override
    public String getPairingURL() {
        // Null when there is no layer or its device info has no discoverable pairing URL.
        DeviceInformation info = getDeviceInformation();
        String url = null;
        if (info != null) {
            Log.d(TAG, "Device info available: " + info);
            PairingUrl pairingURL = info.getDiscoverablePairingUrl();
            if (pairingURL != null) {
                Log.i(TAG, "Pairing URL specified: " + pairingURL);
                url = pairingURL.toString();
            }
        }
        return url;
    }

    @Override
    public void setProtocolBridge(IKappProtocolIntegrator protocolBridge) {
        // Stored first, so a later application layer or ink setup can use it.
        bridge = protocolBridge;
        if (applicationLayer != null) {
            applicationLayer.setProtocolBridge(protocolBridge);
        }

        // Ink processing is rebuilt with the new bridge only when a layer exists; otherwise
        // onStartCommand or setWorkspace, while no handler exists, builds it.
        if (initialized()) {
            initInkProcessing();
        }
    }

    @Override
    public void setWorkspace(IAsyncWorkspaceLiteAdapter workspace) {
        this.workspace = workspace;

        // Without a handler a full ink setup is tried, which needs the poll thread and bridge;
        // with one, only the handler's workspace is swapped.
        if (wblProcHandler == null) {
            initInkProcessing();
        } else {
            wblProcHandler.setWorkspace(workspace);
        }

        // A null workspace leaves the tap listener and viewport manager as they were.
        if (workspace != null) {
            Log.d(TAG, "setTapGestureListener()");
            workspace.setTapGestureListener(this);
            if (viewportManager == null) {
                // The manager is built once, on the first non-null workspace, with the dispatcher
                // current at that moment; later workspaces are passed to it.
                viewportManager = new ViewportManager(this, dispatcher, workspace);
            } else {
                viewportManager.setWorkspace(workspace);
            }
        }
    }

    @Override
    public Object getUserDefinedObject() {
        return _userDefinedObject;
    }

    @Override
    public void setUserDefinedObject(Object obj) {
        _userDefinedObject = obj;
    }

    @Override
    public int getConnectedState() {
        if (!initialized()) {
            return 0;
        }
        return applicationLayer.getConnectedState();
    }

    /**
     * Means only that startServer has built an application layer, not that a peer is connected.
     */
    private boolean initialized() {
        return applicationLayer != null;
    }

    @Override
    public boolean requestSnapshot() {
        Log.d(TAG, "requestSnapshot()");
        if (!initialized()) {
            return false;
        }

        boolean sent = false;
        // A snapshot is injected only while a peer is connected, and the return value says whether
        // it was.
        if (applicationLayer.isConnected()) {
            Snapshot snapshot = new Snapshot();
            kbsInjector.injectMessage(snapshot);
            sent = true;
        }

        Log.d(TAG, "requestSnapshot state: " + applicationLayer.getConnectedState() + " --> " + sent);
        return sent;
    }

    @Override
    public boolean isSnapshotAllowed() {
        if (applicationLayer == null) {
            return false;
        }
        return applicationLayer.areSnapshotsAllowed();
    }

    @Override
    public void disconnectAllPeers() {
        Log.i(TAG, "disconnectAllPeers()");
        if (applicationLayer == null) {
            Log.d(TAG, "No application layer.  No connected peers.  Returning.");
            return;
        }
        applicationLayer.disconnectAllPeers();
    }

    @Override
    public void setScreenPixelsUnitConverter(IScreenPixelsUnitConverter converter) {
        this.converter = converter;
    }

    /**
     * Set apply settings strategy.
     */
    @Override
    public void setApplySettings(final IApplySettings applySettings) {
        settings = applySettings;
    }

    @Override
    public void revertToHostViewport() {
        Log.d(TAG, "revertToHostViewport(" + viewportManager + ")");
        if (viewportManager != null) {
            viewportManager.revertToHostViewport();
        }
    }

    /**
     * Runs on each connection: it may post a deferred Bluetooth start, fills canvasBounds and
     * workspaceBounds once each, hands the bounds to the application layer and tells the viewport
     * manager the workspace is ready. A missing workspace, a null or failing future, or a missing
     * converter returns early and skips the later steps, so the next connection tries again.
     */
    private void ensureBoundsInitialized() {
        if (isBluetoothRequirementsFulfilled() && btReadiness == BluetoothReadiness.ShouldStart) {
            Log.i(TAG, "Bluetooth requirements now available & previous start requested.  Flagging now.");

            // Posted rather than called, so Bluetooth init runs later on the handler created in
            // onStartCommand.
            defaultHandler.post(new Runnable() {
                public void run() {
                    initializeBluetooth();
                }
            });
        }

        if (canvasBounds == null) {
            RCLog.d(TAG, "Canvas bounds uninitialized.  Attempting to get them from existing workspace.");
            try {
                if (workspace == null) {
                    RCLog.d(TAG, "No workspace present.  Can't find canvas bounds.");
                    return;
                }

                Future<RectF> future = workspace.getCanvasBounds();
                if (future == null) {
                    RCLog.e(TAG, "Null future returned for canvas bounds.  Unable to determine.");
                    return;
                }
                // get() blocks until the workspace delivers the bounds; any failure, including an
                // interrupt, is logged and ends the call.
                canvasBounds = future.get();
                RCLog.d(TAG, "Canvas bounds: %s", canvasBounds);
            } catch (Exception e) {
                RCLog.e(TAG, "Unable to determine canvas bounds", e);
                return;
            }
        }

        if (converter == null) {
            RCLog.d(TAG, "Unable to find converter for mapping canvas bounds to workspace bounds.");
            return;
        }

        if (workspaceBounds == null) {
            RCLog.d(TAG, "Workspace bounds uninitialized.  Converting from canvas bounds.");
            Rect rect = new Rect();
            // Each edge is converted to micrometers, cast to int, then integer-divided by 100; for
            // example 1,234,567.8 micrometers becomes 1,234,567 and then 12,345.
            rect.left = (int) converter.convertToMicrometers(canvasBounds.left) / KAPP_UNITS_PER_MICROMETER;
            rect.top = (int) converter.convertToMicrometers(canvasBounds.top) / KAPP_UNITS_PER_MICROMETER;
            rect.right = (int) converter.convertToMicrometers(canvasBounds.right) / KAPP_UNITS_PER_MICROMETER;
            rect.bottom = (int) converter.convertToMicrometers(canvasBounds.bottom) / KAPP_UNITS_PER_MICROMETER;

            // Round up to whole multiples of the default viewport size.
            rect.bottom = ((int) Math.ceil(rect.height() / ((float) KAPP_IQ_60_INCH_HEIGHT))) * KAPP_IQ_60_INCH_HEIGHT + rect.top;
            // Height and width each round up to whole viewports from their own start edge: a
            // height of 10,000 gives ceil(10000 / 8308) = 2, so bottom = top + 16,616; a width of
            // exactly 14,770 stays one viewport, so right = left + 14,770.
            rect.right = ((int) Math.ceil(rect.width() / ((float) KAPP_IQ_60_INCH_WIDTH))) * KAPP_IQ_60_INCH_WIDTH + rect.left;

            // Set once and reused by every later connection.
            workspaceBounds = rect;
            RCLog.i(TAG, "Workspace bounds initialized: %s", rect);
        }

        // Pushed on every connection that gets this far, so the current layer holds the bounds.
        if (applicationLayer != null && workspaceBounds != null) {
            applicationLayer.setWorkspaceBounds(workspaceBounds);
        }

        // Reached only once bounds exist; needs the viewport manager that setWorkspace creates.
        viewportManager.onWorkspaceReady();
    }

    private void startCollectingTrafficStats() {
        Log.d(TAG, "startCollectingTrafficStats()");
        applicationLayer.startCollectingTrafficStats();
    }

    private void stopCollectingTrafficStats() {
        Log.d(TAG, "stopCollectingTrafficStats()");
        applicationLayer.stopCollectingTrafficStats();
    }

    /**
     * Returns the MAC from the current connection info, or null when the Wi-Fi service throws; a
     * null result makes initDeviceInformation try again.
     */
    public String getWFDMacAddress() {
        try {
            String macAddr = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
            Log.d(TAG, "mac: " + macAddr);
            return macAddr;
        } catch (Exception e) {
            Log.d(TAG, "" + e);
            return null;
        }
    }

    private void initInkProcessing() {
        Log.d(TAG, "initInkProcessing");
        // Needs both the poll thread and the bridge; whichever comes last, through onStartCommand,
        // setProtocolBridge or setWorkspace, completes the setup.
        if (wblPollThread == null) {
            Log.d(TAG, "Poll thread not started; can't init ink processing.");
            return;
        }

        if (bridge == null) {
            Log.d(TAG, "Protocol bridge not provided. Cannot init ink processing.");
            return;
        }

        // Each call builds a new processing handler on the processing thread's looper and a new
        // message listener, registers that listener with the dispatcher, and gives the poll thread
        // its injector and the bridge.
        wblProcHandler = new WBLProcessingHandler(bridge, wblProcThread.getLooper());
        listener = new WBLMessageListener(this, bridge.getRemoteInputSink(), wblProcHandler);
        MessageInjector injector = dispatcher.registerListener(listener);
        wblPollThread.setInjector(injector);
        wblPollThread.setProtocolBridge(bridge);

        // The current workspace, possibly null, goes to the new handler; setWorkspace updates it
        // later.
        wblProcHandler.setWorkspace(workspace);
        if (workspace != null) {
            Log.d(TAG, "setTapGestureListener()");
            workspace.setTapGestureListener(this);
        }
    }

    private void startServer() {
        Log.d(TAG, "Starting server.");
        // The advanced setting can stop the server from starting even when Bluetooth is
        // initialized.
        if (!btServicesEnabled) {
            Log.d(TAG, "bluetooth service state overriden by Advanced settings");
            return;
        }
        // Each start builds a new application layer with fresh device information, which may block
        // while the Wi-Fi MAC is read, and replaces any earlier layer.
        setApplicationLayer(new ApplicationLayer(getApplicationContext(), initDeviceInformation(), dispatcher, this));
        // The server runs on this layer, and its callbacks go to the empty serverDelegate.
        server = new Server(applicationLayer, logger, serverDelegate);
        server.enableBLESupport(mEnableBLESupport);
        server.start();
    }

    private void stopServer() {
        Log.d(TAG, "Stopping server.");
        // A second call finds server null and does nothing; the application layer is kept, so
        // initialized() stays true.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private void startProcessingThreads() {
        Log.d(TAG, "startProcessingThreads()");
        // Each thread is created only once; a repeated start logs and keeps the running one.
        if (wblProcThread == null) {
            wblProcThread = new HandlerThread(WBL_PROCESS_THREAD_NAME);
            wblProcThread.start();
        } else {
            Log.e(TAG, "WBL Processing thread already running.  Not replacing.");
        }
        if (wblPollThread == null) {
            wblPollThread = new WBLPollThread();
            wblPollThread.start();
        } else {
            Log.e(TAG, "WBL poll thread already running.  Not replacing.");
        }
    }

    private void stopProcessingThreads() {
        if (wblPollThread != null) {
            // Interrupts and drops both threads; a later start creates new ones.
            wblPollThread.interrupt();
            wblPollThread = null;
        }

        if (wblProcThread != null) {
            wblProcThread.interrupt();
            wblProcThread = null;
        }
    }

    @Override
    public void onDestroy() {
        // Quits the dispatcher looper, stops the ink threads, stops Bluetooth under the lock, then
        // unregisters the receiver and both observers, nulling each so a repeated call skips them.
        Log.d(TAG, "onDestroy()");
        if (dispatcherThread != null) {
            dispatcherThread.quit();
            dispatcherThread = null;
        }
        stopProcessingThreads();
        shutdownBluetooth();
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        if (sharingEnabledObserver != null) {
            getContentResolver().unregisterContentObserver(sharingEnabledObserver);
            sharingEnabledObserver = null;
        }
        if (btServicesEnabledObserver != null) {
            getContentResolver().unregisterContentObserver(btServicesEnabledObserver);
            btServicesEnabledObserver = null;
        }
    }

    /**
     * Returns true, so initializeBluetooth never sets ShouldStart and ensureBoundsInitialized
     * posts a start only while ShouldStart is set.
     */
    private boolean isBluetoothRequirementsFulfilled() {
        return true;
    }

    /**
     * Handed to bound clients; getService exposes the running service as IKappService.
     */
    public class LocalBinder extends Binder {
        public IKappService getService() {
            return KappBoardService.this;
        }
    }

    /**
     * Tracks whether a Bluetooth start is blocked, deferred or idle.
     */
    enum BluetoothReadiness {
        Disabled,
        ShouldStart, // Flagging that we should start the service once Bluetooth requirements are fulfilled.
        StartNotRequested, // No pending request to start the service.
        ;

        public boolean isDisabled() {
            return this == Disabled;
        }
    }

    /**
     * Lets WBLMessageListener ask, through a future, whether ink injection may go on; installed by
     * disableInkUntilBoardStateArchived.
     */
    public interface IShouldWaitQuery {
        Future<Boolean> query();
    }
}
