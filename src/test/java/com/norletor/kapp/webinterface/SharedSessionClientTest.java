/*
 * Runs the shared-session web clients against a local SharedSessionServer, whose address
 * KappUrlParser turns into the service address the requests take. Each client is built with a
 * request and an Events listener. Events queues the callbacks so the test thread can wait for the
 * next one of a given type. One test goes through a session's whole life: it reserves an ID,
 * creates and joins the session, uploads and downloads strokes and a viewport, closes it and sees
 * the guest's poll fail. The other tests cover a wrong password, a simulated timeout, an
 * unreachable server and board usage. KappAssert failures are collected per test and must be empty
 * at tearDown.
 */
package com.norletor.kapp.webinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;

import com.fendevio.protocol.LinePath;
import com.fendevio.protocol.Message;
import com.fendevio.protocol.StrokeBegin;
import com.fendevio.protocol.StrokeEnd;
import com.fendevio.protocol.Viewport;
import com.norletor.kapp.android.AppInfo;
import com.norletor.kapp.history.MessageQueue;
import com.norletor.kapp.util.KappAssert;
import com.norletor.kapp.webinterface.SharedSessionWebService.AddMessagesRequest;
import com.norletor.kapp.webinterface.SharedSessionWebService.GetMessagesRequest;
import com.norletor.kapp.webinterface.SharedSessionWebService.JoinSessionRequestParameter;
import com.norletor.kapp.webinterface.SharedSessionWebService.KappBoard;
import com.norletor.kapp.webinterface.SharedSessionWebService.OpStatus;
import com.norletor.kapp.webinterface.SharedSessionWebService.SessionCreationRequest;
import com.norletor.kapp.webinterface.SharedSessionWebService.SessionRequest;
import com.norletor.kapp.webinterface.SharedSessionWebService.SharedSession;
import com.norletor.kapp.webinterface.SharedSessionWebService.UserSession;
import com.norletor.stubs.web.SharedSessionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The web clients against the loopback stand-in of the shared-session service, reached through
 * KappUrlParser's local address form.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedSessionClientTest {
    private final List<AssertionError> assertionFailures = new ArrayList<>();
    private SharedSessionServer server;
    private String address;

    @Before
    public void setUp() throws Exception {
        // Sends KappAssert failures into the list, and gives AppInfo the application before any
        // client is built.
        KappAssert.initialize(assertionFailures::add);
        AppInfo.initialize(RuntimeEnvironment.getApplication());
        server = new SharedSessionServer();
        // With true, parseSubdomain maps the local server address to the service-address form that
        // clients and requests take.
        address = new KappUrlParser(true).parseSubdomain(server.address());
    }

    @After
    public void tearDown() {
        server.stop();
        // The handler is cleared before the check; comparing with an empty list prints every
        // recorded failure in the message.
        KappAssert.initialize(null);
        assertEquals("KappAssert failures", new ArrayList<AssertionError>(), assertionFailures);
    }

    @Test
    public void sessionIsCreatedJoinedSharedAndDeleted() throws Exception {
        // The reserved ID is sent as sessionRefId and must come back on the created session.
        String reservedId = reserve(address);

        SessionCreationRequest create = new SessionCreationRequest();
        create.serviceAddress = address;
        create.sessionName = "Maths";
        create.password = "secret";
        create.sessionRefId = reservedId;
        create.kappBoard = new KappBoard();
        create.kappBoard.boardId = "board-1";
        create.kappBoard.width = 1920;
        create.kappBoard.height = 1080;
        // The canvas is twice the viewport on each axis; the guest later sees it as
        // workspaceBounds, with board width 1920.
        create.canvas = new Rect(0, 0, 3840, 2160);
        create.viewPort = new Rect(0, 0, 1920, 1080);
        Events owner = new Events();
        // No further call is made; the test just waits for the sessionCreated callback.
        SharedSessionUpdater creator = new SharedSessionUpdater(create, owner);
        SharedSession session = owner.next(SharedSession.class);
        assertEquals(reservedId, session.sessionRefId);
        assertNotNull(session.authorization);
        assertTrue(session.serverTime > 0);

        // The guest joins from the session's URL, as it is shared.
        KappUrlParser parser = new KappUrlParser(true);
        KappUrlParser.SessionUrlInfo shared =
                parser.parseSessionUrl(parser.buildSessionUrl(server.address(), session.sessionId));
        assertEquals(address, shared.serviceAddress);
        Events guest = new Events();
        SharedSessionUpdater joiner = new SharedSessionUpdater(join(shared.sessionId, "secret"), guest);
        UserSession user = guest.next(UserSession.class);
        assertEquals("Maths", user.sessionName);
        assertEquals(1920, user.kappBoard.width);
        assertEquals(new Rect(0, 0, 3840, 2160), user.workspaceBounds);
        // The first session update the guest receives must already count two users, owner and
        // guest.
        assertEquals(2, guest.next(SharedSession.class).userCount);

        MessageQueue uploadQueue = new MessageQueue();
        StrokeBegin begin = new StrokeBegin();
        // The stroke starts at (10, 20) at time 1000, the LinePath steps by (5, -7) and StrokeEnd
        // closes it; the download must return these three as one batch.
        begin.setObjectKind(1).setNibSize(3).setX(10).setY(20).setT(1000);
        uploadQueue.put(begin);
        uploadQueue.put(new LinePath().set(5, -7));
        uploadQueue.put(new StrokeEnd());
        // A viewport with timestamp 1500 follows and is expected back as a separate batch.
        uploadQueue.put(new Viewport().setRect(0, 0, 1920, 1080).setTimestamp(1500));
        // Uploads use the owner's authorization and downloads the guest's authToken, so messages
        // cross from one user to the other.
        AddMessagesRequest add = inSession(new AddMessagesRequest(), session.sessionId, session.authorization);
        Events uploads = new Events();
        SharedSessionMessageUploader uploader =
                new SharedSessionMessageUploader(add, uploadQueue, new WebMessageEchoFilter(), uploads);
        // The test waits for messagesAdded before closing the uploader.
        assertEquals("added", uploads.next(String.class));
        uploader.close();

        GetMessagesRequest get = inSession(new GetMessagesRequest(), session.sessionId, user.authToken);
        Events downloads = new Events();
        SharedSessionMessageDownloader downloader =
                new SharedSessionMessageDownloader(get, 0, new WebMessageEchoFilter(), downloads);
        List<?> stroke = downloads.next(List.class);
        List<?> view = downloads.next(List.class);
        downloader.close();
        // The values read back match what was sent: (10, 20) at 1000, a dy of -7, then the end
        // marker.
        assertEquals(3, stroke.size());
        StrokeBegin received = (StrokeBegin) stroke.get(0);
        assertEquals(10, received.x());
        assertEquals(20, received.y());
        assertEquals(1000, received.t());
        assertEquals(-7, ((LinePath) stroke.get(1)).dy());
        assertTrue(stroke.get(2) instanceof StrokeEnd);
        assertEquals(1500, ((Viewport) view.get(0)).timestamp());
        assertEquals(1920, ((Viewport) view.get(0)).right());

        // close(true) on the creator is followed by its closed callback and, later, by the guest's
        // SESSION_NOT_FOUND.
        creator.close(true);
        assertEquals("closed", owner.next(String.class));
        // The guest's next poll, 3.1 s later, finds the session gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(OpStatus.SESSION_NOT_FOUND, guest.next(OpStatus.class));
        joiner.close(false);
    }

    @Test
    public void failuresReachTheListeners() throws Exception {
        SessionCreationRequest create = new SessionCreationRequest();
        create.serviceAddress = address;
        create.sessionName = "Locked";
        create.password = "secret";
        // No board size or reservation ID is set, and creation still succeeds.
        create.kappBoard = new KappBoard();
        Events owner = new Events();
        SharedSessionUpdater creator = new SharedSessionUpdater(create, owner);
        SharedSession session = owner.next(SharedSession.class);

        Events guest = new Events();
        SharedSessionUpdater joiner = new SharedSessionUpdater(join(session.sessionId, "wrong"), guest);
        // A wrong password comes back as a sessionError with INVALID_PASSWORD instead of a joined
        // session.
        assertEquals(OpStatus.INVALID_PASSWORD, guest.next(OpStatus.class));
        joiner.close(false);
        creator.close(true);
        // Takes the creator's closed event before the next step.
        owner.next(String.class);

        // Initializes the simulator, then broadcasts an error rule: requests whose URL starts with
        // the reserved-session path get NO_RESPONSE; idling delivers the broadcast before the
        // reservation.
        KappHttpErrorSimulator.initialize();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("KAPP_HTTP_ERROR_SIMULATOR")
                .putExtra("startsWith", address + "/v2/reserved_session").putExtra("error", "NO_RESPONSE"));
        shadowOf(Looper.getMainLooper()).idle();
        // NO_RESPONSE comes back as the getter's timedOut callback.
        assertEquals("timedOut", reserve(address));

        // A server started and stopped leaves an address with no server behind it, so reserving
        // there reports failedToReachService.
        SharedSessionServer stopped = new SharedSessionServer();
        stopped.stop();
        assertEquals("unreachable", reserve(new KappUrlParser(true).parseSubdomain(stopped.address())));
    }

    @Test
    public void boardUsageIsReportedAndReadBack() throws Exception {
        BoardUsageUpdater updater = new BoardUsageUpdater(address, "board-7");
        // Usage is written in two calls, then read back until it matches, because writes and reads
        // are separate requests.
        updater.updateInUse(true);
        updater.updateSessionId("s-1");
        awaitBoardUsage("true true");
        updater.updateInUse(false);
        // Usage stays known when in-use turns false; the string is usageKnown, a space, then
        // inUse.
        awaitBoardUsage("true false");
        updater.close();
    }

    private void awaitBoardUsage(String expected) throws InterruptedException {
        String usage = null;
        // Up to 50 tries 100 ms apart, about five seconds, with a new getter made and closed for
        // each reading.
        for (int i = 0; i < 50 && !expected.equals(usage); i++) {
            Thread.sleep(100);
            Events events = new Events();
            BoardUsageGetter getter = new BoardUsageGetter(address, "board-7", events);
            usage = events.next(String.class);
            getter.close();
        }
        assertEquals(expected, usage);
    }

    /**
     * Returns the reserved ID, or timedOut or unreachable when the getter fails in that way.
     */
    private String reserve(String serviceAddress) throws InterruptedException {
        Events events = new Events();
        ReservedSessionGetter getter = new ReservedSessionGetter(serviceAddress, events);
        String result = events.next(String.class);
        getter.close();
        return result;
    }

    /**
     * Fills the shared SessionRequest fields and returns the same object typed as its subclass, so
     * upload and download requests can be built inline.
     */
    private <T extends SessionRequest> T inSession(T request, String sessionId, String authorization) {
        request.serviceAddress = address;
        request.sessionId = sessionId;
        request.authorization = authorization;
        return request;
    }

    /**
     * The guest's join request; between tests, only the session ID and password change.
     */
    private JoinSessionRequestParameter join(String sessionId, String password) {
        JoinSessionRequestParameter join = new JoinSessionRequestParameter();
        join.serviceAddress = address;
        join.sessionId = sessionId;
        join.password = password;
        join.userName = "guest";
        return join;
    }

    /** Records the callbacks of every web client listener, in order. */
    private static class Events implements SharedSessionUpdater.Listener, SharedSessionMessageUploader.Listener,
            SharedSessionMessageDownloader.Listener, ReservedSessionGetter.Listener, BoardUsageGetter.Listener {
        /**
         * One unbounded queue for every callback; the type of each value tells next what it is:
         * session objects, OpStatus, message lists, or Strings for the others.
         */
        private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        /** Skips events of other types, such as the periodic session updates. */
        <T> T next(Class<T> type) throws InterruptedException {
            // One ten-second deadline covers all skipped events; the wait shrinks each loop, and
            // poll returns null once time is up, which fails the test.
            long deadline = System.currentTimeMillis() + 10000;
            for (;;) {
                Object event = events.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                if (event == null) {
                    fail("No " + type.getSimpleName() + " event");
                }
                if (type.isInstance(event)) {
                    return type.cast(event);
                }
            }
        }

        @Override public void sessionCreated(SharedSession session) { events.add(session); }
        @Override public void sessionJoined(UserSession session) { events.add(session); }
        @Override public void sessionUpdated(SharedSession session) { events.add(session); }
        @Override public void sessionError(OpStatus status) { events.add(status); }
        @Override public void closed() { events.add("closed"); }
        @Override public void messagesAdded() { events.add("added"); }
        @Override public void receivedMessages(Collection<Message> messages) {
            // Empty batches are dropped so next(List) returns only batches with messages.
            if (!messages.isEmpty()) {
                // Copied into a new list so the stored batch stays as received even if the client
                // reuses its collection.
                events.add(new ArrayList<>(messages));
            }
        }
        @Override public void reservedSessionUpdated(String reservedSessionId) { events.add(reservedSessionId); }
        @Override public void timedOut() { events.add("timedOut"); }
        @Override public void failedToReachService() { events.add("unreachable"); }
        @Override public void erred() { events.add("erred"); }
        @Override public void receivedBoardUsage(boolean usageKnown, boolean inUse) { events.add(usageKnown + " " + inUse); }
    }
}
