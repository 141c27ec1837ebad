package com.fendevio.protocol;

import com.fendevio.core.MD5;
import com.fendevio.core.NTP;
import com.fendevio.core.OutputParameter;
import com.fendevio.protocol.settings.DeviceSettingsHarness;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>
 * A SessionLayer instance runs the conversation of one connection. It is associated with
 * a single {@link TransportLayer}, which hands it every received {@link Message} and runs
 * its timer tasks. It exchanges device information, runs the security exchange, configures
 * the clock, reports the device status, and moves content and syncs between the peer and a
 * {@link PresentationLayer}. Requests that it does not handle are answered with a rejection.
 * </p>
 */
public class SessionLayer
{
	/**
	 * Receives the events of a session layer. The methods are called on the transport layer's
	 * threads.
	 */
	public interface EventListener
	{
		void sessionLayerWillSendMessage(SessionLayer session, Message message);

		void sessionLayerDidReceiveMessage(SessionLayer session, Message message);

		void sessionLayerDidPassSecurityExchange(SessionLayer session, SecurityExchangeData remoteData, SecurityExchangeData localData);

		void sessionLayerDidReceiveDeviceStatusNotification(SessionLayer session, DeviceStatus status);

		/**
		 * Called before a DEVICE_STATUS notification is sent, so the listener can complete it.
		 */
		void sessionLayerWillReportDeviceStatus(SessionLayer session, DeviceStatus status);

		void sessionLayerDidReceiveClockConfigurationResponse(SessionLayer session, ClockConfiguration response, TransportLayer transport);

		/**
		 * Called once a requested clock configuration has finished or was cancelled.
		 */
		void sessionLayerDidFinishClockConfiguration(SessionLayer session, NTP.Configurator configurator);

		/**
		 * @return {@code TRUE} or {@code FALSE} to accept or reject a sync, or {@code null} to leave the
		 * decision to the other listeners and the presentation layer.
		 */
		Boolean sessionLayerWillAcceptOrRejectSync(SessionLayer session, TransportLayer transport);

		/**
		 * @param sent The SYNC_BEGIN this side sent, if any.
		 * @param received The SYNC_BEGIN this side received, if any.
		 * @param outbound {@code true} when this side sends the content.
		 */
		void sessionLayerDidSyncBegin(SessionLayer session, SyncBegin sent, SyncBegin received, boolean outbound);

		void sessionLayerDidSyncEnd(SessionLayer session, SyncEnd end, boolean outbound);

		/**
		 * @return {@code false} to reject the reset.
		 */
		boolean sessionLayerDidReceiveDeviceResetRequest(SessionLayer session, DeviceReset reset, TransportLayer transport);

		/**
		 * @param maxDataSize May be set to the largest number of bytes to send in one DIAGNOSTIC_DATA message.
		 * @return The file to send to the peer, or {@code null} if there is none.
		 */
		File sessionLayerDidReceiveDiagnosticMetadataRequest(DiagnosticMetadata metadata, OutputParameter<Integer> maxDataSize);

		void sessionLayerDidPerformIdleTasks(SessionLayer session, TransportLayer transport, NetworkLayer network, int durationMillis);
	}

	/**
	 * Adapts EventListener to avoid lots of empty callbacks.
	 */
	public static class EventAdapter implements EventListener
	{
		@Override
		public void sessionLayerWillSendMessage(SessionLayer session, Message message)
		{
		}

		@Override
		public void sessionLayerDidReceiveMessage(SessionLayer session, Message message)
		{
		}

		@Override
		public void sessionLayerDidPassSecurityExchange(SessionLayer session, SecurityExchangeData remoteData, SecurityExchangeData localData)
		{
		}

		@Override
		public void sessionLayerDidReceiveDeviceStatusNotification(SessionLayer session, DeviceStatus status)
		{
		}

		@Override
		public void sessionLayerWillReportDeviceStatus(SessionLayer session, DeviceStatus status)
		{
		}

		@Override
		public void sessionLayerDidReceiveClockConfigurationResponse(SessionLayer session, ClockConfiguration response, TransportLayer transport)
		{
		}

		@Override
		public void sessionLayerDidFinishClockConfiguration(SessionLayer session, NTP.Configurator configurator)
		{
		}

		@Override
		public Boolean sessionLayerWillAcceptOrRejectSync(SessionLayer session, TransportLayer transport)
		{
			return null;
		}

		@Override
		public void sessionLayerDidSyncBegin(SessionLayer session, SyncBegin sent, SyncBegin received, boolean outbound)
		{
		}

		@Override
		public void sessionLayerDidSyncEnd(SessionLayer session, SyncEnd end, boolean outbound)
		{
		}

		@Override
		public boolean sessionLayerDidReceiveDeviceResetRequest(SessionLayer session, DeviceReset reset, TransportLayer transport)
		{
			return true;
		}

		@Override
		public File sessionLayerDidReceiveDiagnosticMetadataRequest(DiagnosticMetadata metadata, OutputParameter<Integer> maxDataSize)
		{
			return null;
		}

		@Override
		public void sessionLayerDidPerformIdleTasks(SessionLayer session, TransportLayer transport, NetworkLayer network, int durationMillis)
		{
		}
	}

	/**
	 * States of a sync whose content this side receives.
	 */
	private static final int INBOUND_NONE = 0;
	private static final int INBOUND_HOLDING = 1;
	private static final int INBOUND_RECEIVING = 2;
	private static final int INBOUND_IGNORING = 3;

	private static final AtomicLong uniqueIds = new AtomicLong(System.nanoTime() & 0xffffffffL);

	private final long uniqueId = uniqueIds.incrementAndGet();

	private final Object synchronizingObject = new Object();

	private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();

	private volatile TransportLayer transport;

	private volatile PresentationLayer presentation;

	private long deviceStatusIntervalMillis = TransportLayer.REDUNDANT_ACK_INTERVAL_MILLIS;

	private long deviceStatusDueTime;

	/**
	 * Set when this side opened the connection; the initiator starts the security exchange and
	 * asks for a sync. The other side's content arrives as a SYNC_BEGIN response, and a SYNC_BEGIN
	 * response that was not asked for pushes content to this side.
	 */
	private volatile boolean initiator;

	private volatile boolean deviceInformationDone;

	private volatile DeviceInformation remoteDevice;

	private final byte[][] exchangeParts = new byte[3][];

	private int exchangePartCount;

	private SecurityExchangeData localExchangeData;

	private volatile boolean securityExchangeStarted;

	private volatile boolean securityExchangePassed;

	/**
	 * The message whose packetization switches on the encryption of the following packets.
	 */
	private volatile Message encryptAfterMessage;

	/**
	 * The message whose packetization starts the shutdown of the connection.
	 */
	private volatile Message shutdownAfterMessage;

	private NTP.Configurator clockRequest;

	private volatile NTP.Configurator clockProvider;

	private volatile boolean syncRequested;

	private volatile SyncBegin syncRequestSent;

	private volatile SyncBegin outboundSyncRequest;

	private int inboundState = INBOUND_NONE;

	private SyncBegin inboundBegin;

	private final ArrayList<Message> heldMessages = new ArrayList<Message>();

	private InputStream diagnosticStream;

	private int diagnosticChunkSize;

	/**
	 * The PROTOCOL_UPGRADE response after whose acknowledgement the new packet length applies.
	 */
	private volatile Message upgradeMessage;

	private volatile NetworkLayer.PacketCharacteristics upgradeCharacteristics;

	/**
	 * @return A number that identifies this session among the sessions of this process; it becomes the
	 * origin of the messages received, so that they are not sent back to the same peer.
	 */
	public long sessionUniqueId()
	{
		return this.uniqueId;
	}

	public TransportLayer transportLayer()
	{
		return this.transport;
	}

	/**
	 * Called by {@link TransportLayer#setSessionLayer(SessionLayer)}.
	 */
	public void setTransportLayer(TransportLayer transport)
	{
		this.transport = transport;
	}

	/**
	 * @param presentation The presentation layer to exchange content with, or {@code null}.
	 */
	public void setPresentationLayer(PresentationLayer presentation)
	{
		this.presentation = presentation;
	}

	public void addEventListener(EventListener listener, boolean first)
	{
		if (first)
			listeners.add(0, listener);
		else
			listeners.add(listener);
	}

	public void removeEventListener(EventListener listener, boolean first)
	{
		int index = first ? listeners.indexOf(listener) : listeners.lastIndexOf(listener);
		if (0 <= index)
			listeners.remove(index);
	}

	/**
	 * @param intervalMillis Period of the DEVICE_STATUS notifications; 0 or less stops them.
	 */
	public void setDeviceStatusUpdateIntervalMillis(long intervalMillis)
	{
		synchronized (synchronizingObject)
		{
			this.deviceStatusIntervalMillis = intervalMillis;
			this.deviceStatusDueTime = 0;
		}
	}

	/**
	 * Asks the peer for its clock until the configurator has all its samples or is cancelled; then
	 * {@link EventListener#sessionLayerDidFinishClockConfiguration} is called.
	 */
	public void sessionLayerShouldRequestClockConfiguration(NTP.Configurator configurator)
	{
		synchronized (synchronizingObject)
		{
			this.clockRequest = configurator;
		}
	}

	/**
	 * @param configurator Answers the peer's clock requests with the stratum of this configurator, or
	 * {@code null} to reject them.
	 */
	public void sessionLayerShouldProvideClockConfiguration(NTP.Configurator configurator)
	{
		this.clockProvider = configurator;
	}

	// Transport layer events

	public void transportLayerWillInitiateStartup(TransportLayer tl)
	{
		this.initiator = true;
		send(new DeviceInformation(MessageDelivery.REQUEST));
	}

	public void transportLayerDidAcceptIncomingConnecting(TransportLayer tl)
	{
		this.initiator = false;
		send(new DeviceInformation(MessageDelivery.REQUEST));
	}

	public void transportLayerDidBecomeEstablished(TransportLayer tl)
	{
	}

	public void transportLayerDidBecomeClosed(TransportLayer tl)
	{
		InputStream stream;
		NTP.Configurator cancelled;
		synchronized (synchronizingObject)
		{
			cancelled = this.clockRequest;
			if (null != cancelled)
				cancelled.cancel("The connection closed");
			this.clockRequest = null;
			stream = this.diagnosticStream;
			this.diagnosticStream = null;
		}
		closeQuietly(stream);
		if (null != cancelled)
			onClockConfigurationFinished(cancelled);
	}

	/**
	 * @return {@code true} if the session sends the FIN itself; this one leaves it to the transport.
	 */
	public boolean transportLayerWillShutdown(TransportLayer tl)
	{
		return false;
	}

	public void transportLayerDidPacketizeMessage(Message message, TransportLayer tl, Packet packet)
	{
		if (message == this.encryptAfterMessage)
		{
			this.encryptAfterMessage = null;
			tl.enableEncryptionForOutgoingPackets(this.localExchangeData, tl.transportLayerShouldRequestStrongCryptography());
		}
		if (message == this.shutdownAfterMessage)
		{
			// The FIN follows the packet that tells the peer why.
			this.shutdownAfterMessage = null;
			tl.transportLayerShouldInitiateShutdown("security exchange failed");
		}
		if (message == this.upgradeMessage && null != packet)
		{
			tl.transportLayerShouldSuspendFurtherPacketGeneration(packet);
			tl.addEventListener(new UpgradeAcknowledgement(packet, this.upgradeCharacteristics), false);
			this.upgradeMessage = null;
		}
	}

	public void transportLayerDidReceiveMessage(Message message, TransportLayer tl, NetworkLayer nl)
	{
		message.setOrigin(this.uniqueId);
		for (EventListener listener : listeners)
		{
			listener.sessionLayerDidReceiveMessage(this, message);
		}
		int delivery = message.delivery();
		if (securityExchangeRequired() && !this.securityExchangePassed && !allowedBeforeSecurityExchange(message.type()))
		{
			if (MessageDelivery.REQUEST == delivery)
				reject(message);
			return;
		}
		try
		{
			switch (message.type())
			{
			case NULL:
				break;
			case DEVICE_INFORMATION:
				receiveDeviceInformation((DeviceInformation)message, nl);
				break;
			case SECURITY_EXCHANGE:
				receiveSecurityExchange((SecurityExchange)message, tl);
				break;
			case CLOCK_CONFIGURATION:
				receiveClockConfiguration((ClockConfiguration)message, tl);
				break;
			case DEVICE_STATUS:
				if (MessageDelivery.REQUEST == delivery)
					reject(message);
				else if (MessageDelivery.NOTIFICATION == delivery)
					receiveDeviceStatus((DeviceStatus)message);
				break;
			case SYNC_BEGIN:
				receiveSyncBegin((SyncBegin)message, tl);
				break;
			case DEVICE_RESET:
				if (MessageDelivery.REQUEST == delivery)
					receiveDeviceReset((DeviceReset)message, tl);
				break;
			case SNAPSHOT:
				if (MessageDelivery.REQUEST == delivery)
					receiveSnapshotRequest(message);
				else
					receiveContent(message);
				break;
			case DIAGNOSTIC_METADATA:
				if (MessageDelivery.REQUEST == delivery)
					receiveDiagnosticMetadataRequest((DiagnosticMetadata)message, tl);
				break;
			case DEVICE_SETTING:
				if (MessageDelivery.REQUEST == delivery)
					receiveDeviceSetting((DeviceSetting)message, tl);
				break;
			case PROTOCOL_UPGRADE:
				receiveProtocolUpgrade((ProtocolUpgrade)message, tl, nl);
				break;
			case SYNC_END:
			case SYNC_DATA:
			case STROKE_BEGIN:
			case STROKE_END:
			case LINE_PATH:
			case CURVE_PATH:
			case CIRCLE_SHAPE:
			case ELLIPSE_SHAPE:
			case VIEWPORT:
			case WORKSPACE:
				if (MessageDelivery.REQUEST == delivery)
					reject(message);
				else
					receiveContent(message);
				break;
			default:
				if (MessageDelivery.REQUEST == delivery)
					reject(message);
				break;
			}
		}
		catch (IOException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Called by the transport layer's session timer while the connection is established.
	 * @param idle {@code true} if the outgoing packets leave room for more.
	 * @param intervalCount The number of presentation messages that may be sent now.
	 */
	public void transportLayerWillExecuteTimerTasks(TransportLayer tl, NetworkLayer nl, boolean idle, int intervalCount)
	{
		long start = System.currentTimeMillis();
		if (isReady())
		{
			executeClockConfigurationTask(start);
			PresentationLayer pl = this.presentation;
			if (this.initiator && !this.syncRequested && null != pl && pl.presentationLayerCanReceive())
			{
				// The side that connected asks for the other side's content once.
				this.syncRequested = true;
				SyncBegin request = new SyncBegin(MessageDelivery.REQUEST);
				this.syncRequestSent = request;
				send(request);
			}
			executeDeviceStatusTask(start);
			executeDiagnosticDataTask(intervalCount);
			if (null != pl && pl.presentationLayerCanSend())
			{
				sendPresentationMessages(pl, intervalCount);
			}
		}
		if (idle)
		{
			int duration = (int)(System.currentTimeMillis() - start);
			for (EventListener listener : listeners)
			{
				listener.sessionLayerDidPerformIdleTasks(this, tl, nl, duration);
			}
		}
	}

	// Handshake

	private DeviceInformation localDeviceInformation()
	{
		TransportLayer tl = this.transport;
		NetworkLayer nl = null != tl ? tl.networkLayer() : null;
		return null != nl ? nl.networkLayerAdvertisedDeviceInformation() : null;
	}

	/**
	 * The device information of the side that accepted the connection decides whether a security
	 * exchange and encryption take place, so that both sides agree.
	 */
	private DeviceInformation deciderDeviceInformation()
	{
		return this.initiator ? this.remoteDevice : localDeviceInformation();
	}

	private boolean securityExchangeRequired()
	{
		DeviceInformation decider = deciderDeviceInformation();
		return null != decider && decider.requireSecurityExchange();
	}

	private boolean encryptionRequired()
	{
		DeviceInformation decider = deciderDeviceInformation();
		return null != decider && decider.requireEncryption();
	}

	private static boolean allowedBeforeSecurityExchange(MessageType type)
	{
		switch (type)
		{
		case NULL:
		case DEVICE_INFORMATION:
		case SECURITY_EXCHANGE:
		case PROTOCOL_UPGRADE:
		case CLOCK_CONFIGURATION:
		case DEVICE_STATUS:
			return true;
		default:
			return false;
		}
	}

	/**
	 * @return {@code true} once the peer's device information is known and any required security
	 * exchange has passed.
	 */
	private boolean isReady()
	{
		return this.deviceInformationDone && (this.securityExchangePassed || !securityExchangeRequired());
	}

	private void receiveDeviceInformation(DeviceInformation message, NetworkLayer nl)
	{
		switch (message.delivery())
		{
		case MessageDelivery.REQUEST:
			DeviceInformation local = null != nl ? nl.networkLayerAdvertisedDeviceInformation() : null;
			if (null != local)
				send(local.clone());
			else
				reject(message);
			break;
		case MessageDelivery.RESPONSE:
			this.remoteDevice = message;
			if (null != nl)
			{
				nl.networkLayerShouldImplementNonConformanceWorkaroundsForSession(this, message, new ProtocolUpgrade[0]);
			}
			this.deviceInformationDone = true;
			if (this.initiator && securityExchangeRequired())
			{
				startSecurityExchange(MessageDelivery.REQUEST);
			}
			break;
		case MessageDelivery.REJECTION:
			this.deviceInformationDone = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Sends this side's exchange data in three parts. Outgoing encryption starts with the packets
	 * after the one that carries the last part.
	 */
	private void startSecurityExchange(int delivery)
	{
		TransportLayer tl = this.transport;
		if (null == tl || this.securityExchangeStarted)
			return;
		this.securityExchangeStarted = true;
		SecurityExchangeData local = tl.transportLayerShouldInstantiateNewExchangeData();
		this.localExchangeData = local;
		byte[][] parts = local.splitIntoThreeParts();
		for (int i = 0; i < parts.length; ++i)
		{
			SecurityExchange message = new SecurityExchange(MessageType.SECURITY_EXCHANGE.intValue(), delivery);
			message.setPart(i, parts[i]);
			if (i == parts.length - 1 && encryptionRequired())
			{
				this.encryptAfterMessage = message;
			}
			send(message);
		}
	}

	private void receiveSecurityExchange(SecurityExchange message, TransportLayer tl)
	{
		int delivery = message.delivery();
		if (MessageDelivery.REJECTION == delivery)
		{
			tl.transportLayerShouldInitiateShutdown("security exchange rejected");
			return;
		}
		if (MessageDelivery.REQUEST == delivery && this.initiator)
		{
			reject(message);
			return;
		}
		if (MessageDelivery.REQUEST != delivery && !(MessageDelivery.RESPONSE == delivery && this.initiator))
		{
			return;
		}
		SecurityExchangeData remote = null;
		synchronized (synchronizingObject)
		{
			int part = message.part();
			if (part != this.exchangePartCount || this.securityExchangePassed)
			{
				remote = null;
				this.exchangePartCount = -1;
			}
			else if (++this.exchangePartCount < this.exchangeParts.length)
			{
				this.exchangeParts[part] = message.data();
				return;
			}
			else
			{
				this.exchangeParts[part] = message.data();
				remote = SecurityExchangeData.combineFromThreeParts(this.exchangeParts[0], this.exchangeParts[1], this.exchangeParts[2]);
			}
		}
		if (null == remote || null != remote.exception)
		{
			if (MessageDelivery.REQUEST == delivery)
				this.shutdownAfterMessage = reject(message);
			else
				tl.transportLayerShouldInitiateShutdown("security exchange failed");
			return;
		}
		if (encryptionRequired())
		{
			// The peer encrypts the packets after the one that carried this part.
			tl.enableDecryptionForIncomingPackets(remote, tl.transportLayerShouldRequestStrongCryptography());
		}
		if (MessageDelivery.REQUEST == delivery)
		{
			startSecurityExchange(MessageDelivery.RESPONSE);
		}
		this.securityExchangePassed = true;
		for (EventListener listener : listeners)
		{
			listener.sessionLayerDidPassSecurityExchange(this, remote, this.localExchangeData);
		}
	}

	// Clock configuration

	private void executeClockConfigurationTask(long now)
	{
		NTP.Configurator finished = null;
		NTP packet = null;
		synchronized (synchronizingObject)
		{
			if (null != this.clockRequest)
			{
				packet = this.clockRequest.pull(now);
				if (this.clockRequest.finished())
				{
					finished = this.clockRequest;
					this.clockRequest = null;
				}
			}
		}
		if (null != packet)
		{
			ClockConfiguration request = new ClockConfiguration(MessageType.CLOCK_CONFIGURATION.intValue(), MessageDelivery.REQUEST);
			request.setNtp(packet);
			send(request);
		}
		if (null != finished)
		{
			onClockConfigurationFinished(finished);
		}
	}

	private void receiveClockConfiguration(ClockConfiguration message, TransportLayer tl)
	{
		long now = System.currentTimeMillis();
		switch (message.delivery())
		{
		case MessageDelivery.REQUEST:
			NTP.Configurator provider = this.clockProvider;
			if (null != provider)
			{
				ClockConfiguration response = new ClockConfiguration(MessageType.CLOCK_CONFIGURATION.intValue(), MessageDelivery.RESPONSE);
				response.setNtp(NTP.Configurator.respond(message.ntp(), provider.stratum(), now));
				send(response);
			}
			else
			{
				reject(message);
			}
			break;
		case MessageDelivery.RESPONSE:
		case MessageDelivery.REJECTION:
			NTP.Configurator finished = null;
			if (MessageDelivery.RESPONSE == message.delivery())
			{
				for (EventListener listener : listeners)
				{
					listener.sessionLayerDidReceiveClockConfigurationResponse(this, message, tl);
				}
			}
			synchronized (synchronizingObject)
			{
				if (null != this.clockRequest)
				{
					if (MessageDelivery.RESPONSE == message.delivery())
						this.clockRequest.push(message.ntp(), now);
					else
						this.clockRequest.cancel("The peer rejected the clock configuration request");
					if (this.clockRequest.finished())
					{
						finished = this.clockRequest;
						this.clockRequest = null;
					}
				}
			}
			if (null != finished)
			{
				onClockConfigurationFinished(finished);
			}
			break;
		default:
			break;
		}
	}

	private void onClockConfigurationFinished(NTP.Configurator configurator)
	{
		PresentationLayer pl = this.presentation;
		if (null != pl && !configurator.cancelled())
		{
			pl.presentationLayerShouldConfigureClock(configurator);
		}
		for (EventListener listener : listeners)
		{
			listener.sessionLayerDidFinishClockConfiguration(this, configurator);
		}
	}

	// Device status

	private void executeDeviceStatusTask(long now)
	{
		synchronized (synchronizingObject)
		{
			if (this.deviceStatusIntervalMillis <= 0 || now < this.deviceStatusDueTime)
				return;
			this.deviceStatusDueTime = now + this.deviceStatusIntervalMillis;
		}
		DeviceStatus status = new DeviceStatus();
		for (EventListener listener : listeners)
		{
			listener.sessionLayerWillReportDeviceStatus(this, status);
		}
		send(status);
	}

	private void receiveDeviceStatus(DeviceStatus status)
	{
		for (EventListener listener : listeners)
		{
			listener.sessionLayerDidReceiveDeviceStatusNotification(this, status);
		}
		PresentationLayer pl = this.presentation;
		if (null != pl)
		{
			pl.presentationLayerShouldShowInteractiveDeviceStatus(status);
		}
	}

	// Syncs and content

	/**
	 * @return {@code false} if a listener rejects the sync.
	 */
	private boolean listenersAcceptSync(TransportLayer tl)
	{
		for (EventListener listener : listeners)
		{
			Boolean accept = listener.sessionLayerWillAcceptOrRejectSync(this, tl);
			if (null != accept)
				return accept.booleanValue();
		}
		return true;
	}

	private int segmentSize(TransportLayer tl)
	{
		return tl.transportLayerPacketCharacteristics().bytesPerPacket() - Packet.Header.FIELD_LENGTH_BITS / Byte.SIZE;
	}

	private void receiveSyncBegin(SyncBegin message, TransportLayer tl) throws IOException
	{
		PresentationLayer pl = this.presentation;
		switch (message.delivery())
		{
		case MessageDelivery.REQUEST:
			// The peer asks for this side's content; the presentation layer supplies the stream,
			// which starts with a SYNC_BEGIN response and ends with a SYNC_END.
			if (null == pl || !pl.presentationLayerCanSend() || !listenersAcceptSync(tl))
			{
				reject(message);
			}
			else
			{
				this.outboundSyncRequest = message;
				pl.presentationLayerShouldFormatContentForDevice(this.remoteDevice, true, segmentSize(tl), message);
			}
			break;
		case MessageDelivery.RESPONSE:
			synchronized (heldMessages)
			{
				if (null == pl || !pl.presentationLayerCanReceive() || !listenersAcceptSync(tl))
				{
					this.inboundState = INBOUND_IGNORING;
					return;
				}
				this.inboundBegin = message;
				this.inboundState = INBOUND_HOLDING;
				this.heldMessages.clear();
				// The sync begins when the peer's push arrives: listeners see it before the
				// presentation layer is formatted for it and decides when to take its content.
				for (EventListener listener : listeners)
				{
					listener.sessionLayerDidSyncBegin(this, this.syncRequestSent, message, false);
				}
				pl.presentationLayerShouldFormatContentForDevice(this.remoteDevice, false, segmentSize(tl), message);
				Boolean accept = pl.presentationLayerShouldPromptToAcceptSync(new PromptCallback(message));
				if (null != accept)
				{
					acceptInboundSync(message, accept.booleanValue());
				}
			}
			break;
		default:
			break;
		}
	}

	private class PromptCallback implements PresentationLayer.PromptToAcceptSyncCallback
	{
		private final SyncBegin begin;

		PromptCallback(SyncBegin begin)
		{
			this.begin = begin;
		}

		@Override
		public void presentationLayerDidPromptToAcceptSync(PresentationLayer sender, boolean accept, boolean rememberDecision)
		{
			try
			{
				acceptInboundSync(this.begin, accept);
			}
			catch (IOException ex)
			{
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * Starts or drops the inbound sync that began with {@code begin}, and hands on the content that
	 * arrived while the presentation layer was deciding.
	 */
	private void acceptInboundSync(SyncBegin begin, boolean accept) throws IOException
	{
		synchronized (heldMessages)
		{
			if (INBOUND_HOLDING != this.inboundState || begin != this.inboundBegin)
				return;
			PresentationLayer pl = this.presentation;
			if (!accept || null == pl)
			{
				this.inboundState = INBOUND_IGNORING;
			}
			else
			{
				this.inboundState = INBOUND_RECEIVING;
				pl.presentationLayerDidBeginReceivingSync(begin);
			}
			ArrayList<Message> held = new ArrayList<Message>(this.heldMessages);
			this.heldMessages.clear();
			for (Message message : held)
			{
				receiveContent(message);
			}
		}
	}

	private void receiveContent(Message message) throws IOException
	{
		synchronized (heldMessages)
		{
			PresentationLayer pl = this.presentation;
			boolean end = message.isType(MessageType.SYNC_END);
			switch (this.inboundState)
			{
			case INBOUND_HOLDING:
				this.heldMessages.add(message);
				break;
			case INBOUND_RECEIVING:
				if (null == pl)
				{
					this.inboundState = end ? INBOUND_NONE : INBOUND_IGNORING;
				}
				else if (end)
				{
					this.inboundState = INBOUND_NONE;
					pl.presentationLayerDidEndReceivingSync((SyncEnd)message);
					for (EventListener listener : listeners)
					{
						listener.sessionLayerDidSyncEnd(this, (SyncEnd)message, false);
					}
				}
				else
				{
					pl.presentationLayerDidReceiveContentMessage(message);
				}
				break;
			case INBOUND_IGNORING:
				if (end)
					this.inboundState = INBOUND_NONE;
				break;
			default:
				if (!end && null != pl && pl.presentationLayerCanReceiveBeyondSyncEnd())
				{
					pl.presentationLayerDidReceiveContentMessage(message);
				}
				break;
			}
		}
	}

	/**
	 * Sends up to {@code count} messages from the presentation layer. A null message means that
	 * there is nothing to send for now.
	 */
	private void sendPresentationMessages(PresentationLayer pl, int count)
	{
		for (int i = 0; i < count; ++i)
		{
			Message message;
			try
			{
				message = pl.presentationLayerNextMessageToSend();
			}
			catch (IOException ex)
			{
				NetworkLayer nl = null != this.transport ? this.transport.networkLayer() : null;
				if (null != nl)
					nl.onNetworkLayerDidThrowExceptionInBackgroundFunction(ex, Thread.currentThread().getName());
				return;
			}
			if (null == message || message.isType(MessageType.NULL))
				return;
			send(message);
			if (message.isType(MessageType.SYNC_BEGIN))
			{
				for (EventListener listener : listeners)
				{
					listener.sessionLayerDidSyncBegin(this, (SyncBegin)message, this.outboundSyncRequest, true);
				}
			}
			else if (message.isType(MessageType.SYNC_END))
			{
				this.outboundSyncRequest = null;
				for (EventListener listener : listeners)
				{
					listener.sessionLayerDidSyncEnd(this, (SyncEnd)message, true);
				}
			}
		}
	}

	// Other requests

	private void receiveDeviceReset(DeviceReset reset, TransportLayer tl)
	{
		boolean accept = true;
		for (EventListener listener : listeners)
		{
			accept &= listener.sessionLayerDidReceiveDeviceResetRequest(this, reset, tl);
		}
		PresentationLayer pl = this.presentation;
		if (accept && null != pl)
		{
			accept = pl.onPresentationLayerDidRequestReset(reset);
		}
		if (accept)
			send(Message.createWithTypeAndDelivery(MessageType.DEVICE_RESET, MessageDelivery.RESPONSE));
		else
			reject(reset);
	}

	private void receiveSnapshotRequest(Message request)
	{
		PresentationLayer pl = this.presentation;
		double result = null != pl ? pl.onPresentationLayerDidRequestSnapshot() : Double.NaN;
		if (Double.isNaN(result))
			reject(request);
		else
			send(Message.createWithTypeAndDelivery(MessageType.SNAPSHOT, MessageDelivery.RESPONSE));
	}

	private void receiveDeviceSetting(DeviceSetting request, TransportLayer tl)
	{
		DeviceSettingsHarness harness = null;
		for (EventListener listener : listeners)
		{
			if (listener instanceof DeviceSettingsHarness)
			{
				harness = (DeviceSettingsHarness)listener;
				break;
			}
		}
		if (null == harness && this.presentation instanceof DeviceSettingsHarness)
		{
			harness = (DeviceSettingsHarness)this.presentation;
		}
		DeviceSetting response = DeviceSetting.harnessShouldProcessRequest(harness, request, this, tl);
		if (null != response)
			send(response);
		else
			reject(request);
	}

	private void receiveDiagnosticMetadataRequest(DiagnosticMetadata request, TransportLayer tl)
	{
		OutputParameter<Integer> maxDataSize = new OutputParameter<Integer>();
		File file = null;
		for (EventListener listener : listeners)
		{
			file = listener.sessionLayerDidReceiveDiagnosticMetadataRequest(request, maxDataSize);
			if (null != file)
				break;
		}
		InputStream stream = null;
		byte[] md5 = null;
		try
		{
			if (null != file)
			{
				InputStream hashed = new FileInputStream(file);
				try
				{
					md5 = MD5.hash(hashed);
				}
				finally
				{
					hashed.close();
				}
				stream = new FileInputStream(file);
			}
		}
		catch (IOException ex)
		{
			stream = null;
		}
		if (null == stream)
		{
			reject(request);
			return;
		}
		int chunk = Packet.MTU.pdu(tl.transportLayerPacketCharacteristics().bytesPerPacket(), MessageType.DIAGNOSTIC_DATA);
		if (null != maxDataSize.value && 0 < maxDataSize.value.intValue())
		{
			chunk = Math.min(chunk, maxDataSize.value.intValue());
		}
		InputStream previous;
		synchronized (synchronizingObject)
		{
			previous = this.diagnosticStream;
			this.diagnosticStream = stream;
			this.diagnosticChunkSize = chunk;
		}
		closeQuietly(previous);
		DiagnosticMetadata response = new DiagnosticMetadata(MessageType.DIAGNOSTIC_METADATA.intValue(), MessageDelivery.RESPONSE);
		response.setLength(file.length()).setMd5(md5);
		send(response);
	}

	/**
	 * Sends the next chunks of the diagnostic file; an empty DIAGNOSTIC_DATA ends the file.
	 */
	private void executeDiagnosticDataTask(int count)
	{
		InputStream stream;
		int chunk;
		synchronized (synchronizingObject)
		{
			stream = this.diagnosticStream;
			chunk = this.diagnosticChunkSize;
		}
		for (int i = 0; null != stream && i < count; ++i)
		{
			byte[] buffer = new byte[chunk];
			int length;
			try
			{
				length = Math.max(0, stream.read(buffer));
			}
			catch (IOException ex)
			{
				length = 0;
			}
			DiagnosticData data = new DiagnosticData(MessageType.DIAGNOSTIC_DATA.intValue(), MessageDelivery.NOTIFICATION);
			data.setData(buffer, 0, length);
			send(data);
			if (0 == length)
			{
				synchronized (synchronizingObject)
				{
					if (this.diagnosticStream == stream)
						this.diagnosticStream = null;
				}
				closeQuietly(stream);
				stream = null;
			}
		}
	}

	private static void closeQuietly(InputStream stream)
	{
		if (null != stream)
		{
			try
			{
				stream.close();
			}
			catch (IOException ex)
			{
				// Nothing more to do.
			}
		}
	}

	/**
	 * Answers the peer's upgrade requests with the values this side supports, and applies the
	 * negotiated packet rate and length to the transport.
	 */
	private void receiveProtocolUpgrade(ProtocolUpgrade message, TransportLayer tl, NetworkLayer nl)
	{
		int delivery = message.delivery();
		if (MessageDelivery.REQUEST != delivery && MessageDelivery.RESPONSE != delivery)
			return;
		NetworkLayer.PacketCharacteristics current = tl.transportLayerPacketCharacteristics();
		NetworkLayer.PacketCharacteristics max = null != nl ? nl.networkLayerMaxPacketCharacteristics() : current;
		int upgrade = message.upgrade();
		if (MessageDelivery.RESPONSE == delivery)
		{
			if (com.fendevio.protocol.upgrades.Upgrade.PACKET_RATE == upgrade)
				tl.transportLayerShouldResumePacketGeneration(current.clone().setPacketsPerSecond(message.packetRate().packetsPerSecond()));
			else if (com.fendevio.protocol.upgrades.Upgrade.PACKET_LENGTH == upgrade)
				tl.transportLayerShouldResumePacketGeneration(current.clone().setBytesPerPacket(message.packetLength().bytesPerPacket()));
			return;
		}
		ProtocolUpgrade response = new ProtocolUpgrade(MessageDelivery.RESPONSE, upgrade, message.negotiate());
		switch (upgrade)
		{
		case com.fendevio.protocol.upgrades.Upgrade.CONTINUE_UPGRADES:
			response.continueUpgrades().setContinueUpgrades(message.continueUpgrades().continueUpgrades());
			send(response);
			break;
		case com.fendevio.protocol.upgrades.Upgrade.PROTOCOL_VERSION:
		{
			int requested = message.protocolVersion().protocolVersion();
			int supported = DeviceInformation.getPackageSpecificationVersion();
			response.protocolVersion().setProtocolVersion(0 < supported ? Math.min(requested, supported) : requested);
			send(response);
			break;
		}
		case com.fendevio.protocol.upgrades.Upgrade.PACKET_RATE:
		{
			int rate = Math.min(message.packetRate().packetsPerSecond(), max.packetsPerSecond());
			response.packetRate().setPacketsPerSecond(rate);
			send(response);
			tl.transportLayerShouldResumePacketGeneration(current.clone().setPacketsPerSecond(rate));
			break;
		}
		case com.fendevio.protocol.upgrades.Upgrade.PACKET_LENGTH:
		{
			int length = Math.min(message.packetLength().bytesPerPacket(), max.bytesPerPacket());
			response.packetLength().setBytesPerPacket(length);
			// The new length applies once the peer has acknowledged the packet with the response.
			this.upgradeCharacteristics = current.clone().setBytesPerPacket(length);
			this.upgradeMessage = response;
			send(response);
			break;
		}
		default:
			reject(message);
			break;
		}
	}

	/**
	 * Resumes packet generation with the negotiated characteristics once the packet that carried a
	 * PACKET_LENGTH response is acknowledged.
	 */
	private static class UpgradeAcknowledgement extends TransportLayer.EventAdapter
	{
		private final Packet packet;
		private final NetworkLayer.PacketCharacteristics characteristics;

		UpgradeAcknowledgement(Packet packet, NetworkLayer.PacketCharacteristics characteristics)
		{
			this.packet = packet;
			this.characteristics = characteristics;
		}

		@Override
		public void transportLayerDidReceiveAcknowledgementForSentPackets(TransportLayer transport, ArrayList<Packet> packets, Packet synchronizingPacket)
		{
			if (packets.contains(this.packet))
			{
				transport.removeEventListener(this, true);
				transport.transportLayerShouldResumePacketGeneration(this.characteristics);
			}
		}
	}

	// Sending

	private void send(Message message)
	{
		TransportLayer tl = this.transport;
		if (null != tl)
		{
			for (EventListener listener : listeners)
			{
				listener.sessionLayerWillSendMessage(this, message);
			}
			tl.transportLayerShouldSendMessage(message);
		}
	}

	private Message reject(Message request)
	{
		Message rejection = Message.createWithTypeAndDelivery(request.rawType(), MessageDelivery.REJECTION);
		send(rejection);
		return rejection;
	}

	/**
	 * A factory for creating new instances of {@link SessionLayer} associated with a transport layer.
	 */
	public static class ClassFactory
	{
		/**
		 * Creates a new session layer and associates it with the transport layer.
		 * @param transport The transport layer that carries the new session's messages.
		 */
		public SessionLayer createSessionLayer(TransportLayer transport)
		{
			SessionLayer session = new SessionLayer();
			if (null != transport)
			{
				transport.setSessionLayer(session);
			}
			return session;
		}
	}
}
