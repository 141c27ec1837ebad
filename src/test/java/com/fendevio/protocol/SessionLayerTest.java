/*
 * Runs two real transport and session stacks over paired in-memory network layers. The board
 * accepts the link and requires a security exchange and encryption, and the peer connects. Tests
 * check the exchange, the clock setup, the initial sync and stroke traffic both ways. They also
 * check the board's rejections of requests it does not serve, and its refusal when the exchange
 * data is damaged. Session events land in Recorders from network threads while the test thread
 * polls them through waitFor. tearDown closes every link.
 */
package com.fendevio.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fendevio.core.NTP;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Two ends of a link, each a transport and session as the network layers build them, over an
 * in-memory pair of network layers.
 */
public class SessionLayerTest
{
	/**
	 * connect adds each link here, so tearDown closes both ends even when a test fails partway.
	 */
	private final List<Link> links = new ArrayList<Link>();

	@After
	public void tearDown()
	{
		for (Link link : links)
		{
			link.close();
		}
	}

	@Test
	public void peersPassSecurityExchangeSyncAndExchangeStrokes() throws Exception
	{
		// The board starts with one stored stroke, so the first sync has content to send.
		final Board board = new Board();
		board.state.addAll(stroke(100, 200, 5, -3));
		final Board peer = new Board();
		final Link link = connect(board, peer, null);
		final Recorder boardEvents = link.boardEvents;
		final Recorder peerEvents = link.peerEvents;

		// Waits until the peer has seen an inbound SYNC_END and the board has finished its clock
		// setup.
		waitFor(new Callable<Boolean>() { public Boolean call() { return peerEvents.inboundSyncEnds.get() > 0 && boardEvents.clock != null; } });
		assertNotNull(boardEvents.remoteExchangeData);
		assertNotNull(peerEvents.remoteExchangeData);
		assertTrue("the board encrypts once the exchange has passed", link.boardNet.encryptedPackets.get() > 0);
		assertTrue("the board syncs its content out", boardEvents.outboundSyncBegins.get() > 0);
		assertFalse(boardEvents.clock.toString(), boardEvents.clock.cancelled());
		// Both ends share one process clock, so the measured offset must stay near zero.
		assertTrue(Math.abs(boardEvents.clock.theta()) < 1000);

		List<Message> synced = peer.contents();
		int begin = indexOf(synced, MessageType.SYNC_BEGIN);
		assertTrue(begin >= 0);
		// The peer's content must hold SYNC_BEGIN, then exactly the board's state in order, then
		// SYNC_END.
		assertEquals(board.state, synced.subList(begin + 1, begin + 1 + board.state.size()));
		assertTrue(synced.get(begin + 1 + board.state.size()).isType(MessageType.SYNC_END));

		final List<Message> fromBoard = stroke(-40, 7, -2048, 2047);
		board.write(fromBoard);
		final List<Message> fromPeer = stroke(9, 9, 1, 1);
		peer.write(fromPeer);
		waitFor(new Callable<Boolean>() { public Boolean call() { return peer.contents().containsAll(fromBoard) && board.contents().containsAll(fromPeer); } });
		// Gives any echo of the peer's stroke time to arrive before its copies are counted.
		Thread.sleep(300);
		assertEquals("a peer is not sent its own content back", 1, Collections.frequency(peer.contents(), fromPeer.get(0)));
		assertTrue(link.boardNet.errors.toString(), link.boardNet.errors.isEmpty());
		assertTrue(link.peerNet.errors.toString(), link.peerNet.errors.isEmpty());
	}

	@Test
	public void boardRejectsRequestsItDoesNotServe() throws Exception
	{
		// The first request travels in the SYN, before the security exchange has passed.
		final Link link = connect(new Board(), new Board(), new SyncBegin(MessageDelivery.REQUEST));
		// The board's listener refuses the reset, so the board must reject it.
		link.boardEvents.acceptReset = false;
		waitFor(new Callable<Boolean>() { public Boolean call() { return link.peerEvents.inboundSyncEnds.get() > 0; } });
		TransportLayer peerTransport = link.peerSession.transportLayer();
		peerTransport.transportLayerShouldSendMessage(new DeviceSetting(MessageDelivery.REQUEST, 1, DeviceSetting.Operation.QUERY));
		peerTransport.transportLayerShouldSendMessage(new DeviceReset(MessageDelivery.REQUEST));
		peerTransport.transportLayerShouldSendMessage(Message.createWithTypeAndDelivery(MessageType.PASSKEY_ENTRY, MessageDelivery.REQUEST));
		final List<MessageType> expected = new ArrayList<MessageType>();
		// Rejections must come back in send order, starting with the sync request sent in the SYN.
		Collections.addAll(expected, MessageType.SYNC_BEGIN, MessageType.DEVICE_SETTING, MessageType.DEVICE_RESET, MessageType.PASSKEY_ENTRY);
		waitFor(new Callable<Boolean>() { public Boolean call() { return link.peerEvents.rejections.size() >= expected.size(); } });
		assertEquals(expected, link.peerEvents.rejections);
		// The reset request reached the board's listener exactly once before it was rejected.
		assertEquals(1, link.boardEvents.resetRequests.get());
	}

	@Test
	public void boardRefusesPeerWhoseExchangeDataDoesNotVerify() throws Exception
	{
		// Only the peer's transport damages its exchange data.
		final Link link = connect(new Board(), new Board(), null, DamagingTransportLayer.class);
		waitFor(new Callable<Boolean>() { public Boolean call() { return link.peerEvents.rejections.contains(MessageType.SECURITY_EXCHANGE); } });
		// The board ends the link itself, neither side records a passed exchange, and the board's
		// clock setup still finishes, but cancelled.
		assertEquals(TransportLayer.ShutdownType.GRACEFUL_LOCALLLY_INITIATED, link.boardSession.transportLayer().transportLayerShutdownType());
		assertNull(link.boardEvents.remoteExchangeData);
		assertNull(link.peerEvents.remoteExchangeData);
		waitFor(new Callable<Boolean>() { public Boolean call() { return link.boardEvents.clock != null; } });
		assertTrue(link.boardEvents.clock.cancelled());
	}

	/**
	 * A transport whose security exchange data is damaged before it is sent.
	 */
	public static class DamagingTransportLayer extends TransportLayer
	{
		@Override
		public SecurityExchangeData transportLayerShouldInstantiateNewExchangeData()
		{
			SecurityExchangeData data = super.transportLayerShouldInstantiateNewExchangeData();
			// Flipping the low bit of byte 100 makes the data fail to verify; the data must be
			// longer than 100 bytes.
			data.exchangeData[100] ^= 1;
			return data;
		}
	}

	/**
	 * Returns a begin at (x, y) stamped with the current time, one line of (dx, dy) and an end,
	 * all for contact number 1.
	 */
	public static List<Message> stroke(int x, int y, int dx, int dy)
	{
		StrokeBegin begin = new StrokeBegin();
		begin.setX(x);
		begin.setY(y);
		begin.setT(System.currentTimeMillis());
		begin.setContactNumber(1);
		LinePath line = new LinePath();
		line.set(dx, dy);
		line.setContactNumber(1);
		StrokeEnd end = new StrokeEnd();
		end.setContactNumber(1);
		List<Message> messages = new ArrayList<Message>();
		Collections.addAll(messages, begin, line, end);
		return messages;
	}

	private static int indexOf(List<Message> messages, MessageType type)
	{
		for (int i = 0; i < messages.size(); ++i)
		{
			if (messages.get(i).isType(type))
				return i;
		}
		return -1;
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// Polls every 20 ms and fails the test once 20 seconds pass; the condition is checked
		// before the first sleep.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * Joins the board (accepting side) and the peer (connecting side) as the app joins a session
	 * when a network layer reports an established connection.
	 */
	private Link connect(Board board, Board peer, Message firstPeerRequest) throws IOException
	{
		return connect(board, peer, firstPeerRequest, TransportLayer.class);
	}

	private Link connect(Board board, Board peer, Message firstPeerRequest, Class<?> peerTransportType) throws IOException
	{
		Link link = new Link();
		links.add(link);
		DeviceInformation boardInfo = new DeviceInformation(MessageDelivery.RESPONSE);
		boardInfo.setRequireSecurityExchange(true).setRequireEncryption(true);
		link.boardNet = new PipeNetworkLayer(boardInfo);
		link.peerNet = new PipeNetworkLayer(new DeviceInformation(MessageDelivery.RESPONSE));
		PipeNetworkLayer.pair(link.boardNet, link.peerNet);
		// The board is connected and fully set up before the peer connects, so the peer's first
		// packets find a transport rather than being dropped.
		link.boardSession = link.boardNet.connect(true, null, TransportLayer.class);
		link.boardSession.addEventListener(link.boardEvents, true);
		// The board asks for clock setup and provides none, while the peer provides one; this
		// pairs with the clock checks in the tests.
		link.boardSession.sessionLayerShouldRequestClockConfiguration(new NTP.Configurator(15));
		link.boardSession.sessionLayerShouldProvideClockConfiguration(null);
		// The board's presentation layer forks a handler for this session.
		link.boardSession.setPresentationLayer(board.presentationLayerShouldForkToHandleSession(link.boardSession));
		link.boardNet.start();
		link.peerSession = link.peerNet.connect(false, firstPeerRequest, peerTransportType);
		link.peerSession.addEventListener(link.peerEvents, true);
		link.peerSession.sessionLayerShouldProvideClockConfiguration(new NTP.Configurator(1));
		link.peerSession.setPresentationLayer(peer.presentationLayerShouldForkToHandleSession(link.peerSession));
		link.peerNet.start();
		return link;
	}

	private static class Link
	{
		PipeNetworkLayer boardNet;
		PipeNetworkLayer peerNet;
		SessionLayer boardSession;
		SessionLayer peerSession;
		final Recorder boardEvents = new Recorder();
		final Recorder peerEvents = new Recorder();

		void close()
		{
			boardNet.close();
			peerNet.close();
		}
	}

	/**
	 * A presentation layer that, like the app's, answers a sync request with a SYNC_BEGIN response,
	 * its stored state and a SYNC_END, sends what is written afterwards and accepts content at any
	 * time.
	 */
	public static class Board extends PresentationLayer
	{
		/**
		 * Messages served on sync; a copy-on-write list because session threads read it while the
		 * test writes.
		 */
		final List<Message> state = new CopyOnWriteArrayList<Message>();
		/**
		 * Set by an outbound format request and cleared by the next pull, under
		 * synchronizingObject, so the state is queued at most once per request.
		 */
		boolean syncPending;

		public void write(List<Message> messages)
		{
			// Each message is stored for later syncs and also queued as live content.
			for (Message message : messages)
			{
				state.add(message);
				presentationLayerAddContent(message);
			}
		}

		public List<Message> contents()
		{
			// Returns a copy taken under the lock, so callers can iterate while sessions add
			// content.
			synchronized (synchronizingObject)
			{
				return new ArrayList<Message>(content);
			}
		}

		@Override
		public void presentationLayerShouldFormatContentForDevice(DeviceInformation device, boolean outbound, int segmentSize, SyncBegin destination) throws IOException
		{
			super.presentationLayerShouldFormatContentForDevice(device, outbound, segmentSize, destination);
			// The content is cleared before a sync is marked pending, so the sync starts from an
			// empty queue.
			presentationLayerShouldResetContent();
			syncPending = outbound;
		}

		@Override
		public boolean presentationLayerShouldPullMoreContent()
		{
			synchronized (synchronizingObject)
			{
				// False when no sync is pending; otherwise queues a SYNC_BEGIN response, every
				// stored message and a SYNC_END, and returns true.
				if (!syncPending)
					return false;
				syncPending = false;
				presentationLayerAddContent(new SyncBegin(MessageDelivery.RESPONSE));
				for (Message message : state)
				{
					presentationLayerAddContent(message);
				}
				presentationLayerAddContent(new SyncEnd());
				return true;
			}
		}

		@Override
		public Boolean presentationLayerShouldPromptToAcceptSync(PromptToAcceptSyncCallback callback)
		{
			// Accepts each incoming sync at once, without using the callback.
			return Boolean.TRUE;
		}

		@Override public boolean presentationLayerCanReceive() { return true; }
		@Override public boolean presentationLayerCanReceiveBeyondSyncEnd() { return true; }
		@Override public boolean presentationLayerCanSendBeyondSyncEnd() { return true; }
	}

	/**
	 * Fields are volatile, atomic or copy-on-write, because callbacks run on network threads while
	 * the test thread reads them.
	 */
	public static class Recorder extends SessionLayer.EventAdapter
	{
		volatile SecurityExchangeData remoteExchangeData;
		volatile NTP.Configurator clock;
		volatile boolean acceptReset = true;
		final AtomicInteger outboundSyncBegins = new AtomicInteger();
		final AtomicInteger inboundSyncEnds = new AtomicInteger();
		final AtomicInteger resetRequests = new AtomicInteger();
		final List<MessageType> rejections = new CopyOnWriteArrayList<MessageType>();
		public final List<MessageType> received = new CopyOnWriteArrayList<MessageType>();

		@Override
		public void sessionLayerDidReceiveMessage(SessionLayer session, Message message)
		{
			received.add(message.type());
			// Rejections are kept by type in arrival order, for the order check above.
			if (MessageDelivery.REJECTION == message.delivery())
				rejections.add(message.type());
		}

		@Override
		public void sessionLayerDidPassSecurityExchange(SessionLayer session, SecurityExchangeData remoteData, SecurityExchangeData localData)
		{
			remoteExchangeData = remoteData;
		}

		@Override
		public void sessionLayerDidFinishClockConfiguration(SessionLayer session, NTP.Configurator configurator)
		{
			clock = configurator;
		}

		@Override
		public void sessionLayerDidSyncBegin(SessionLayer session, SyncBegin sent, SyncBegin received, boolean outbound)
		{
			// Counts only syncs this side sends.
			if (outbound)
				outboundSyncBegins.incrementAndGet();
		}

		@Override
		public void sessionLayerDidSyncEnd(SessionLayer session, SyncEnd end, boolean outbound)
		{
			// Counts only syncs this side receives.
			if (!outbound)
				inboundSyncEnds.incrementAndGet();
		}

		@Override
		public boolean sessionLayerDidReceiveDeviceResetRequest(SessionLayer session, DeviceReset reset, TransportLayer transport)
		{
			// Counts every reset request, then answers with acceptReset, which the rejection test
			// sets to false.
			resetRequests.incrementAndGet();
			return acceptReset;
		}
	}
}
