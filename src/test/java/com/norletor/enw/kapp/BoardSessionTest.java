/*
 * Runs the whole app through AppHost and then joins a phone to the board service. Two in-memory
 * pipes are paired, and the board end is added to the service's own radios, which are found by
 * reflection. The shadowed engine bridges keep what they see in static fields, so setUp clears
 * them before each new host is built. tearDown closes the pipes and drops the process singletons.
 * Most checks poll with waitFor, because the session runs on its own threads while the app's
 * loopers only move when settled.
 */
package com.norletor.enw.kapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.fendevio.core.NTP;
import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.DeviceReset;
import com.fendevio.protocol.DiagnosticMetadata;
import com.fendevio.protocol.Message;
import com.fendevio.protocol.MessageDelivery;
import com.fendevio.protocol.MessageType;
import com.fendevio.protocol.PipeNetworkLayer;
import com.fendevio.protocol.SessionLayer;
import com.fendevio.protocol.SessionLayerTest;
import com.fendevio.protocol.SyncBegin;
import com.fendevio.protocol.SyncEnd;
import com.fendevio.protocol.TransportLayer;
import com.fendevio.protocol.Viewport;
import com.fendevio.protocol.android.MultiNetworkLayer;
import com.norletor.enw.kapp.board.service.IWBLoadingMonitor;
import com.norletor.stubs.engine.ShadowWorkspaceLiteBridge;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * A phone's session with the board service, over an in-memory link that joins the service's own
 * radios in place of Bluetooth. The engine's ends are recorded: the ink that reaches the workspace,
 * the board's own ink waiting to go out, the snapshots of the board that are synced out, and the
 * workspace's clears.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BoardSessionTest.WorkspaceInk.class, BoardSessionTest.BoardInk.class, BoardSessionTest.BoardInkStream.class, BoardSessionTest.BoardState.class,
        BoardSessionTest.WorkspaceClears.class})
public class BoardSessionTest {
    // Archive broadcasts carry their state in ACTION_INFO rather than STATE_INFO, and sent() picks
    // the extra by this action.
    static final String ARCHIVE = "com.norletor.intent.action.KBS_ARCHIVE_BOARD_INK";
    static final String CONNECTION = "com.norletor.intent.action.KBS_CONNECTION_STATE_CHANGED";
    AppHost host;
    MainActivity activity;
    PipeNetworkLayer boardNet;
    PipeNetworkLayer phoneNet;
    SessionLayer phoneSession;
    // Not final, because a test may swap in a phone that refuses the board's sync before
    // connecting.
    SessionLayerTest.Board phone = new SessionLayerTest.Board();
    final SessionLayerTest.Recorder phoneEvents = new SessionLayerTest.Recorder();
    final SessionLayerTest.Recorder boardEvents = new SessionLayerTest.Recorder();

    @Before
    public void setUp() {
        // This state is static and outlives each test, so it is reset before the new host's
        // service can touch it.
        WorkspaceInk.injected.clear();
        BoardState.exportedWhileLoading.clear();
        BoardState.loading = () -> false;
        BoardInk.pending.clear();
        host = new AppHost();
        activity = host.launch();
    }

    @After
    public void tearDown() {
        // Only tests that connected a phone have pipes to close.
        if (phoneNet != null) {
            phoneNet.close();
            boardNet.close();
        }
        AppHost.endProcess();
    }

    /** The phone connects to the board, as its Bluetooth link would join the service's radios. */
    void connectPhone(Class<?> phoneTransport) throws Exception {
        // The service builds its radios on its own schedule after starting, so the test polls
        // until the field is set.
        waitFor(() -> radios() != null);
        MultiNetworkLayer radios = radios();
        boardNet = new PipeNetworkLayer(host.board.getDeviceInformation());
        phoneNet = new PipeNetworkLayer(new DeviceInformation(MessageDelivery.RESPONSE));
        // What one pipe sends the other receives, and adding the board end to the service's radios
        // stands for a Bluetooth link arriving.
        PipeNetworkLayer.pair(boardNet, phoneNet);
        radios.addNetworkLayer(boardNet);
        // The board end uses the plain transport and records received types in boardEvents. The
        // phone end uses the transport the test passes, so HeldClockTransport can hold back clock
        // answers.
        boardNet.connect(true, null, TransportLayer.class).addEventListener(boardEvents, false);
        boardNet.start();
        phoneSession = phoneNet.connect(false, null, phoneTransport);
        phoneSession.addEventListener(phoneEvents, true);
        // The phone's clock configuration and presentation layer are set before it starts, so the
        // sync begins with both in place.
        phoneSession.sessionLayerShouldProvideClockConfiguration(new NTP.Configurator(1));
        phoneSession.setPresentationLayer(phone.presentationLayerShouldForkToHandleSession(phoneSession));
        phoneNet.start();
    }

    MultiNetworkLayer radios() {
        // Reads the service's private server and then its multiNetworkLayer. This is null until
        // the radios exist, and null again once the service is destroyed.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(host.board, "server"), "multiNetworkLayer");
    }

    boolean phoneSynced() {
        return phone.contents().stream().anyMatch(m -> m.isType(MessageType.SYNC_END));
    }

    /** Connects the phone and waits until the board has synced its clock and its board to it. */
    void syncPhone() throws Exception {
        connectPhone(TransportLayer.class);
        // Both conditions are needed: the broadcast shows the clock is agreed, and the SYNC_END
        // shows the board's content arrived.
        waitFor(() -> host.sent("PeerTimeSynchronized") && phoneSynced());
    }

    void send(Message... messages) {
        for (Message message : messages) {
            phoneSession.transportLayer().transportLayerShouldSendMessage(message);
        }
    }

    // Runs up to 300 rounds of 30 ms real sleep, about 9 seconds in all, each followed by 30 ms of
    // settled app time. The final assert reports a timeout if the condition still fails.
    void waitFor(BooleanSupplier done) throws InterruptedException {
        // The app's clock goes on with the real one, so the app's delayed retries come due.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            host.settle(Duration.ofMillis(30));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    // A negative stateInfo takes every broadcast with the action. Otherwise the int extra must
    // match, reading -1 when it is missing. For example, sent(ARCHIVE, 0) compares ACTION_INFO
    // with 0, and sent(CONNECTION, 0) compares STATE_INFO with 0.
    List<Intent> sent(String action, int stateInfo) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (action.equals(intent.getAction()) && (stateInfo < 0
                    || stateInfo == intent.getIntExtra(action.equals(ARCHIVE) ? "ACTION_INFO" : "STATE_INFO", -1))) {
                intents.add(intent);
            }
        }
        return intents;
    }

    @Test
    public void phoneSyncsWithTheBoardAndInkGoesBothWays() throws Exception {
        syncPhone();
        // Both ends share this JVM's clock, so the synced epoch must lie within two seconds of it.
        long peerTime = sent("PeerTimeSynchronized", -1).get(0).getLongExtra("PeerTimeEpoch", 0);
        assertTrue(Math.abs(peerTime - System.currentTimeMillis()) < 2000);
        assertFalse(host.sent(ARCHIVE));
        // The connection clears the navigation strip's thumbnail to white.
        ViewGroup previews = activity.findViewById(R.id.CanvasPreviewGroupFrame);
        // The render is awaited off the main thread, and its result is posted back.
        waitFor(() -> ((ImageButton) previews.getChildAt(0)).getDrawable() != null);
        Bitmap thumbnail = ((BitmapDrawable) ((ImageButton) previews.getChildAt(0)).getDrawable()).getBitmap();
        assertEquals(Color.WHITE, thumbnail.getPixel(0, 0));

        List<Message> boardStroke = SessionLayerTest.stroke(100, 200, 5, 5);
        // BoardInk hands queued ink only to the newest service's poll, so this stroke goes out
        // from this test's board.
        BoardInk.pending.add(Message.getInputStream(boardStroke));
        waitFor(() -> phone.contents().containsAll(boardStroke));
        List<Message> phoneStroke = SessionLayerTest.stroke(9, 9, 1, 1);
        phone.write(phoneStroke);
        waitFor(() -> WorkspaceInk.injected.containsAll(phoneStroke));
        // The board's own ink must not come back into the workspace.
        assertFalse(WorkspaceInk.injected.contains(boardStroke.get(0)));

        // The phone asks for the board's last crash report. ACRA keeps the first application of the
        // JVM, so this run's application takes its place as a new process's would.
        ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
        ReflectionHelpers.callInstanceMethod(host.app, "initAcra");
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("for the phone"));
        // Waits for a crash_ file in the cache directory, so the report exists before the phone
        // asks for it.
        waitFor(() -> host.app.getCacheDir().list((dir, name) -> name.startsWith("crash_")).length > 0);
        send(new DiagnosticMetadata(MessageType.DIAGNOSTIC_METADATA.intValue(), MessageDelivery.REQUEST));
        waitFor(() -> phoneEvents.received.contains(MessageType.DIAGNOSTIC_DATA));
    }

    @Test
    public void phonesBoardPushedBeforeTheClockIsKnownWaitsForItAndLastsUntilTheUserSignsOut() throws Exception {
        // A phone that shares its own board and does not ask for the board's.
        phone = new SessionLayerTest.Board() {
            @Override
            public boolean presentationLayerCanReceive() {
                return false;
            }
        };
        // With clock answers held, the board has no agreed clock while the phone's board arrives.
        connectPhone(HeldClockTransport.class);
        waitFor(() -> phoneEvents.received.contains(MessageType.CLOCK_CONFIGURATION));
        List<Message> phoneStroke = SessionLayerTest.stroke(1, 2, 3, 4);
        // The phone pushes its own board as a sync response, with the first three messages of a
        // stroke between SyncBegin and SyncEnd.
        send(new SyncBegin(MessageDelivery.RESPONSE), phoneStroke.get(0), phoneStroke.get(1), phoneStroke.get(2), new SyncEnd());
        waitFor(() -> boardEvents.received.contains(MessageType.SYNC_END));
        // The board's own ink is archived before the phone's board replaces it.
        waitFor(() -> sent(ARCHIVE, 0).size() == 1);
        // A short real wait plus a settle gives the board time to act, yet nothing may reach the
        // workspace while the clock is held.
        Thread.sleep(300);
        host.settle(Duration.ZERO);
        assertTrue(WorkspaceInk.injected.isEmpty());

        ((HeldClockTransport) phoneSession.transportLayer()).release();
        // Once the clock answers go out, the held stroke reaches the workspace and an archive
        // broadcast with ACTION_INFO 2 follows.
        waitFor(() -> WorkspaceInk.injected.containsAll(phoneStroke) && sent(ARCHIVE, 2).size() == 1);

        // Signing out disconnects the phone, and the board's own ink comes back.
        assertEquals(1, host.signIn.signOut());
        // After the one sign-out, expects an archive broadcast with ACTION_INFO 1 and a connection
        // broadcast with STATE_INFO 0.
        waitFor(() -> sent(ARCHIVE, 1).size() == 1 && sent(CONNECTION, 0).size() == 1);
    }

    @Test
    public void boardFollowsThePhonesViewportUntilThePenTouchesAndTheFollowButtonRevertsToIt() throws Exception {
        syncPhone();
        View follow = activity.findViewById(R.id.follow_host_button);
        Viewport viewport = new Viewport();
        // A viewport from the origin to 14770 by 8308, sent with follow and tether on, must give
        // one tethering broadcast with STATE_INFO 1 and keep the button hidden.
        viewport.setRect(0, 0, 14770, 8308);
        phone.write(List.of(viewport.setFollow(true).setTether(true)));
        waitFor(() -> sent("com.norletor.intent.action.KBS_VIEWPORT_TETHERING_CHANGED", 1).size() == 1);
        assertFalse(follow.isShown());

        // A stylus down on the workspace shows the follow button. Clicking it gives the second
        // tethering broadcast with STATE_INFO 1.
        host.touch(activity._whiteboardWorkspaceView, MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_STYLUS, 0, 0);
        waitFor(() -> follow.isShown());
        follow.performClick();
        waitFor(() -> !follow.isShown());
        assertEquals(2, sent("com.norletor.intent.action.KBS_VIEWPORT_TETHERING_CHANGED", 1).size());
    }

    @Test
    public void destroyedBoardServiceStopsItsRadios() throws Exception {
        waitFor(() -> radios() != null);
        // The server is kept before onDestroy, so its radios field can still be polled until it
        // turns null.
        Object server = ReflectionHelpers.getField(host.board, "server");
        host.board.onDestroy();
        waitFor(() -> ReflectionHelpers.getField(server, "multiNetworkLayer") == null);
    }

    @Test
    public void afterBluetoothRestartsTheBoardIsSentToThePhoneOnlyOnceTheOpeningEntryHasLoaded() throws Exception {
        // The ink gives the lobby an entry, whose ID is opened later, after a new page is asked
        // for with the current entry saved.
        host.ink();
        long id = host.entries().get(0).getID();
        host.broadcast("com.norletor.enw.kapp.newWhiteboardPage", "saveCurrentEntry", true);
        for (int state : new int[]{BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_ON}) {
            host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
            host.settle(Duration.ZERO);
        }
        IWBLoadingMonitor loading = ReflectionHelpers.getField(activity, "_lifeCycleController");
        // From here, each snapshot encode records whether the activity's lifecycle controller was
        // loading at that moment.
        BoardState.loading = loading::isLoading;
        BoardState.exportedWhileLoading.clear();
        connectPhone(HeldClockTransport.class);
        waitFor(() -> phoneEvents.received.contains(MessageType.CLOCK_CONFIGURATION));
        // The clock becomes known and the board will ask its main thread for its state; meanwhile an
        // entry starts opening.
        ((HeldClockTransport) phoneSession.transportLayer()).release();
        // Waits only in real time, up to 2 seconds and without settling, so the board's request to
        // the main thread is still queued when the entry starts opening.
        for (int i = 0; i < 200 && !host.sent("PeerTimeSynchronized"); i++) {
            Thread.sleep(10);
        }
        host.main.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.norletor.enw.kapp.whiteboard/" + id))).resume();
        host.settle(Duration.ofSeconds(1));
        // One second of app time must be enough for the entry to finish loading.
        assertFalse(loading.isLoading());
        host.settle(Duration.ofSeconds(1));
        waitFor(this::phoneSynced);
        // Passes only if at least one snapshot was encoded and none was encoded while loading.
        assertFalse(BoardState.exportedWhileLoading.isEmpty() || BoardState.exportedWhileLoading.contains(true));
    }

    @Test
    public void boardsClearEmptiesTheWorkspaceAndResetsThePhone() throws Exception {
        syncPhone();
        // Reset after syncing, so only clears from here on are counted.
        WorkspaceClears.count.set(0);
        host.broadcast("com.norletor.enw.kapp.board.service.CLEAR_MESSAGE_HISTORY");
        waitFor(() -> WorkspaceClears.count.get() == 1 && phoneEvents.received.contains(MessageType.DEVICE_RESET));
        // A phone's own reset of the strokes clears the board the same way.
        send(new DeviceReset(MessageDelivery.REQUEST).setResetStrokes(true));
        waitFor(() -> WorkspaceClears.count.get() == 2);
    }

    /** The phone's transport, which keeps its clock answers until the test lets them go. */
    public static class HeldClockTransport extends TransportLayer {
        /**
         * Holds clock answers while holding is set. The list also serves as the lock guarding both
         * fields.
         */
        private final List<Message> held = new ArrayList<>();
        private boolean holding = true;

        @Override
        public void transportLayerShouldSendMessage(Message message) {
            synchronized (held) {
                // Only CLOCK_CONFIGURATION messages are held, and only until release. Every other
                // message goes out at once.
                if (holding && message.isType(MessageType.CLOCK_CONFIGURATION)) {
                    held.add(message);
                    return;
                }
            }
            super.transportLayerShouldSendMessage(message);
        }

        /**
         * The flag is cleared under the lock, so no later answer is held. The held answers are
         * then sent in their original order outside the lock.
         */
        void release() {
            synchronized (held) {
                holding = false;
            }
            held.forEach(super::transportLayerShouldSendMessage);
        }
    }

    /** The engine's workspace, counting its clears. */
    @Implements(className = "com.norletor.enw.whiteboardlite.WorkspaceLiteBridge", isInAndroidSdk = false)
    public static class WorkspaceClears extends ShadowWorkspaceLiteBridge {
        static final AtomicInteger count = new AtomicInteger();

        @Implementation
        protected static void clear(long nativeHandle) {
            count.incrementAndGet();
        }
    }

    /** What the engine is handed to draw: the remote ink injected into the workspace. */
    @Implements(className = "com.norletor.kappprotocol.core.RemoteInputSinkBridge", isInAndroidSdk = false)
    public static class WorkspaceInk {
        static final List<Message> injected = new CopyOnWriteArrayList<>();

        @Implementation
        protected static void handleMessageStream(long nativeHandle, InputStream messageStream) throws IOException {
            // Parses the whole stream into protocol messages, so tests can compare them with what
            // the phone wrote.
            byte[] bytes = messageStream.readAllBytes();
            ArrayList<Message> messages = new ArrayList<>();
            Message.deserialize(bytes, 0, bytes.length, messages);
            injected.addAll(messages);
        }
    }

    /** The engine's snapshot of the board, taken when the board is synced out. */
    @Implements(className = "com.norletor.kappprotocol.core.SnapshotCreatorBridge", isInAndroidSdk = false)
    public static class BoardState {
        /**
         * Tests set this to the activity's loading check. The default always reports not loading.
         */
        static volatile BooleanSupplier loading = () -> false;
        static final List<Boolean> exportedWhileLoading = new CopyOnWriteArrayList<>();

        @Implementation
        protected static long encode(long nativeHandle, long strokeTrajectoryList) {
            exportedWhileLoading.add(loading.getAsBoolean());
            return 0;
        }
    }

    /**
     * The engine's local ink, waiting for the board service to poll it. Only the newest board has
     * it: the services of earlier tests in this JVM poll on.
     */
    @Implements(className = "com.norletor.kappprotocol.core.LocalInputSourceBridge", isInAndroidSdk = false)
    public static class BoardInk {
        /**
         * The handle every poll returns. BoardInkStream reads the polled stream only for this
         * value.
         */
        static final long STREAM = -7;
        static final Queue<InputStream> pending = new ConcurrentLinkedQueue<>();
        static volatile InputStream reading = new ByteArrayInputStream(new byte[0]);
        /**
         * Each new handle is one more than the last, so only the latest board's source finds
         * pending ink. Services from earlier tests poll on with nothing to find.
         */
        static volatile long newest;

        @Implementation
        protected static long createNativeHandle(long parentHandle) {
            return ++newest;
        }

        @Implementation
        protected static boolean hasMoreLocalInputs(long handle) {
            return handle == newest && !pending.isEmpty();
        }

        @Implementation
        protected static long getLocalInputs(long handle) {
            // The next queued stream becomes the one being read.
            reading = pending.poll();
            return STREAM;
        }
    }

    @Implements(className = "com.norletor.kappprotocol.core.MessageStreamBridge", isInAndroidSdk = false)
    public static class BoardInkStream {
        @Implementation
        protected static int read(long handle) throws IOException {
            // Hands out one byte at a time from the polled stream. Any other handle reads as end
            // of stream.
            return handle == BoardInk.STREAM ? BoardInk.reading.read() : -1;
        }
    }
}
