/*
 * Joins two network layers in memory for session tests. After pair, each connect builds a
 * transport and session and reports the connection. Packets a transport sends are copied and run
 * on the peer's single-thread inbox, which hands them to whatever transport the peer holds at that
 * moment. Background exceptions and termination reasons collect in errors, and a transport
 * listener counts encrypted outgoing packets. The order is pair, connect, start, and close at the
 * end.
 */
package com.fendevio.protocol;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One end of an in-memory link: hands each packet to the other end's transport layer on that end's
 * own thread. A terminated connection is abolished as a network layer that closes its link does.
 */
public class PipeNetworkLayer extends NetworkLayer
{
	final DeviceInformation advertised;
	/**
	 * One thread per end, so each end receives packets in send order and never two at once.
	 */
	final ExecutorService inbox = Executors.newSingleThreadExecutor();
	/**
	 * Written from inbox and timer threads and read by the test thread.
	 */
	final List<Throwable> errors = new CopyOnWriteArrayList<Throwable>();
	final AtomicInteger encryptedPackets = new AtomicInteger();
	PipeNetworkLayer peer;
	/**
	 * Set by connect and cleared on termination, while inbox and timer threads read it.
	 */
	volatile TransportLayer transport;

	public PipeNetworkLayer(DeviceInformation advertised)
	{
		this.advertised = advertised;
		addEventListener(new EventAdapter() {
			@Override
			public boolean networkLayerDidThrowExceptionInBackgroundFunction(NetworkLayer networkLayer, Throwable exception, String threadName)
			{
				// Every background exception is kept so tests can require the list to stay empty.
				errors.add(exception);
				return true;
			}
		}, false);
	}

	/** Joins the two ends, so that each sends to the other. */
	public static void pair(PipeNetworkLayer one, PipeNetworkLayer other)
	{
		// pair must come first, because sending reads peer without a null check.
		one.peer = other;
		other.peer = one;
	}

	/**
	 * Builds this end's transport and session and reports the connection as established, on the
	 * accepting or on the connecting side.
	 */
	public SessionLayer connect(boolean accept, Message firstMessage, Class<?> transportType)
	{
		// The transport class is created by reflection, so a test can pass a subclass such as one
		// that damages its exchange data.
		transport = new TransportLayer.ClassFactory(transportType).createTransportLayer(this);
		SessionLayer session = new SessionLayer.ClassFactory().createSessionLayer(transport);
		transport.addEventListener(new TransportLayer.EventAdapter() {
			@Override
			public void transportLayerDidEncryptOutgoingPacket(TransportLayer transport, Packet packet, byte[] bytes)
			{
				encryptedPackets.incrementAndGet();
			}
		}, false);
		// The first message is queued before the connection is reported, so it leaves with the
		// opening packets.
		if (null != firstMessage)
			transport.transportLayerShouldSendMessage(firstMessage);
		if (accept)
			transport.networkLayerDidAcceptIncomingConnection(this);
		else
			transport.networkLayerDidEstablishOutgoingConnection(this);
		// Hands the new session to this layer's listeners, as a real network layer does on
		// connecting.
		onNetworkLayerDidEstablishConnection(session);
		return session;
	}

	public void start()
	{
		networkLayerShouldStartPacketTimer();
	}

	public void close()
	{
		networkLayerShouldStopPacketTimer();
		// Pending deliveries into this end are dropped before the transport is told the link
		// ended.
		inbox.shutdownNow();
		if (null != transport)
			transport.networkLayerDidTerminateConnection(this);
	}

	@Override
	protected void networkLayerPacketTimerTicked()
	{
		// A local copy, because termination can clear transport between the check and the call.
		TransportLayer current = transport;
		if (null != current)
			current.transportLayerShouldExecuteTimerTasks(this, networkLayerCurrentTimeMillis());
	}

	@Override
	public void networkLayerShouldSendPacketFromTransportLayer(Packet packet, TransportLayer transportLayer)
	{
		// The sender's buffer is cloned, so its reuse cannot change bytes that are still queued
		// for the peer.
		final byte[] bytes = packet.buffer.clone();
		peer.inbox.execute(new Runnable() {
			public void run()
			{
				// The receiver is looked up when the task runs; if the peer's transport has been
				// terminated since, the packet is dropped.
				TransportLayer receiver = peer.transport;
				if (null != receiver)
					receiver.networkLayerDidReceivePacket(peer, new Packet(bytes.length, bytes, 0, bytes.length));
			}
		});
	}

	@Override
	public void networkLayerShouldTerminateConnectionForTransportLayer(TransportLayer transportLayer, String enumeratedReason)
	{
		// Each termination request is recorded as an error, so a test that expects no errors also
		// proves neither side asked to terminate.
		errors.add(new IllegalStateException(enumeratedReason));
		// The check and clear happen under the lock, so only the first request for the current
		// transport goes on; stale or repeated requests stop here.
		synchronized (this)
		{
			if (transportLayer != transport)
				return;
			transport = null;
		}
		networkLayerShouldStopPacketTimer();
		// The session is read before the transport is told it ended, then reported as abolished.
		SessionLayer session = transportLayer.sessionLayer();
		transportLayer.networkLayerDidTerminateConnection(this);
		onNetworkLayerDidAbolishConnection(session);
	}

	/**
	 * Fixed answers: no advertising, discovery, outgoing dialling or shutdown. The active list
	 * holds the current transport or nothing.
	 */
	@Override public DeviceInformation networkLayerAdvertisedDeviceInformation() { return advertised; }
	@Override public boolean networkLayerShouldAdvertiseDeviceInformation(DeviceInformation advertisedDeviceInformation) { return false; }
	@Override public PairingUrl networkLayerPairingUrlForTransportLayer(TransportLayer transportLayer) { return null; }
	@Override public PairingUrl networkLayerPairingUrlUsedToStartConnection() { return null; }
	@Override public boolean networkLayerShouldConnectToDevice(PairingUrl destination) { return false; }
	@Override public List<TransportLayer> networkLayerGetActiveTransportLayers() { return null == transport ? Collections.<TransportLayer>emptyList() : Collections.singletonList(transport); }
	@Override public boolean networkLayerShouldDiscoverDevices() { return false; }
	@Override public boolean networkLayerShouldShutdown(boolean immediate) { return false; }
}
