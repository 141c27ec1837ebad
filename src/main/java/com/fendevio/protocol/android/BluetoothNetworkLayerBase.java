/*
 * Bridges the protocol's network layer to Android Bluetooth and keeps at most one connection at a
 * time. Advertising creates an advertiser plus a server, and a direct connection creates a
 * discoverer whose matched device gets a client. Both sides call back into establishConnection,
 * which builds the transport and session layers, and they feed packets through
 * processIncomingPacketForConnection. Every field is guarded by synchronizingObject: methods copy
 * or clear fields under the lock and then close objects or notify layers outside it.
 * networkLayerShouldShutdown clears everything and is also the first step when a new advertise or
 * connect call starts.
 */
package com.fendevio.protocol.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import com.fendevio.core.EUI;
import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.NetworkLayer;
import com.fendevio.protocol.Packet;
import com.fendevio.protocol.PairingUrl;
import com.fendevio.protocol.SessionLayer;
import com.fendevio.protocol.TransportLayer;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class BluetoothNetworkLayerBase extends NetworkLayer {	
    private final String TAG = getClass().getSimpleName();

	// MARK: Types
	public interface ClassFactory { 
		BluetoothAdvertiser createAdvertiser(Context context, DeviceInformation deviceInfo, BluetoothAdvertiser.Listener listener);
		BluetoothServer createServer(Context context, DeviceInformation deviceInfo, BluetoothServer.Listener listener);
		BluetoothDiscoverer createDiscoverer(Context context, PairingUrl pairingUrl, BluetoothDiscoverer.Listener listener);
		BluetoothClient createClient(Context context, BluetoothDevice device, BluetoothClient.Listener listener);
	}

	// MARK: Constants
	protected static final long DISCOVERY_TIMEOUT = 8000;

	// MARK: Initialization
	public BluetoothNetworkLayerBase(Context context, TransportLayer.ClassFactory transportLayerClassFactory, SessionLayer.ClassFactory sessionLayerClassFactory, ClassFactory classFactory) {
		this.context = context;
		this.factory = classFactory;
		this.transportLayerClassFactory = transportLayerClassFactory;
		this.sessionLayerClassFactory = sessionLayerClassFactory;

		this.synchronizingObject = new Object();

		setName("BluetoothLowEnergy-Android");
	}

	// MARK: Static Methods
	public static BluetoothAdapter getDefaultAdapter(Context context)
	{
		// BluetoothManager is only used from API 18 on; older versions fall back to the static
		// default adapter.
		if (Build.VERSION.SDK_INT <= 17) {
			return BluetoothAdapter.getDefaultAdapter();
		}
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		return manager.getAdapter();
	}

	protected BluetoothAdapter getDefaultAdapter()
	{
		return getDefaultAdapter(context);
	}

	/**
	 * Records the local adapter's address as the default Btaddr. It returns false, after writing a
	 * warning to output, when there is no adapter or when reading or parsing the address throws.
	 */
	public static boolean networkLayerShouldPerformStaticInitialization(Context context, PrintStream output) {
		try {
			BluetoothAdapter localAdapter = getDefaultAdapter(context);

			if (localAdapter == null) {
				output.println("WARN:\tCannot get address of local Android Bluetooth adapter; no default adapter found");
				return false;
			}

			EUI btaddr = EUI.parse(localAdapter.getAddress());

			DeviceInformation.Btaddr.setDefaultBtaddr(btaddr);
			output.println("INFO:\tInitialized default BT address to " + btaddr);

			return true;
		} catch (Exception x) {
			output.println(String.format("WARN:\tCannot get address of local Android Bluetooth adapter; exception: %s", x.getMessage()));
			x.printStackTrace(output);

			return false;
		}
	}

	// MARK: Managing Protocol Objects
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Releases any Bluetooth objects still held when this instance is collected.
		networkLayerShouldShutdown(false);
	}
	
	protected static void caught(Exception cause) {
		cause.printStackTrace(System.err);
	}

	// MARK: Advertising Device Information
	@Override
	public boolean networkLayerShouldAdvertiseDeviceInformation(DeviceInformation deviceInfo)
	{
		// Any previous session is shut down first, which clears deviceInfo and pairingUrl before
		// the new advertisement state is stored.
		synchronized (synchronizingObject)
		{
			if (!networkLayerShouldShutdown(false)) {
				return false;
			}
			BluetoothAdapter localAdapter = getDefaultAdapter();
			try
			{
				// A clone is kept, so later changes to the caller's object do not alter what is
				// being advertised.
				this.deviceInfo = deviceInfo.clone();

				onNetworkLayerDidStartAdvertising(this.deviceInfo);
				
				continueAdvertisementWithAdapterEnabled(localAdapter);

				return true;
			}
			catch (Exception x)
			{
				caught(x);
				return false;
			}
		}
	}

	private void continueAdvertisementWithAdapterEnabled(BluetoothAdapter adapter)
	{
		advertiser = factory.createAdvertiser(context, deviceInfo, new BluetoothAdvertiser.Listener() {
			@Override
			public void failToAdvertise() {
				// Advertiser and server failures both end in failToAdvertise, which reports the
				// stop and then shuts the whole layer down.
				BluetoothNetworkLayerBase.this.failToAdvertise(null);
			}
		});
		server = factory.createServer(context, deviceInfo, new BluetoothServer.Listener() {
			@Override
			public void failToAdvertise() {
				BluetoothNetworkLayerBase.this.failToAdvertise(null);
			}

			@Override
			public Object establishConnection(int maximumTransportUnit) {
				// Passing true marks the connection as accepted, so the transport layer is told
				// networkLayerDidAcceptIncomingConnection.
				return BluetoothNetworkLayerBase.this.establishConnection(maximumTransportUnit, true);
			}
			@Override
			public void terminateConnection(Object layer) {
				BluetoothNetworkLayerBase.this.terminateConnection((TransportLayer)layer);
			}
			@Override
			public void onDeviceDisconnected()
			{
				// Only on this one Build.MODEL value does a disconnect re-initialise the
				// advertiser; on any other model a disconnect does nothing here.
				if ("iQH811".equals(Build.MODEL)) {
					BluetoothNetworkLayerBase.this.restartAdvertiser();
				}
			}
			@Override
			public void processIncomingPacketForConnection(Object layer, byte[] buffer) {
				BluetoothNetworkLayerBase.this.processIncomingPacketForConnection((TransportLayer)layer, buffer);
			}
		});
	}

	@Override
	public DeviceInformation networkLayerAdvertisedDeviceInformation() {
		return deviceInfo;
	}

	@Override
	public boolean networkLayerShouldUpdateAdvertisedDeviceInformation(DeviceInformation toDeviceInfo)
	{
		DeviceInformation fromDeviceInfo;
		BluetoothServer server;
		synchronized (synchronizingObject)
		{
			fromDeviceInfo = deviceInfo;
			
			// A null fromDeviceInfo means nothing is being advertised, so there is nothing to
			// update and false is returned.
			if (toDeviceInfo == null || fromDeviceInfo == null) return false;
			
			toDeviceInfo = toDeviceInfo.clone();
			deviceInfo = toDeviceInfo;
			server = this.server;
		}
		// The server is called outside the lock, using the reference captured under it, so a
		// concurrent shutdown cannot null it mid-call.
		if (server != null) server.updateDeviceInformation(toDeviceInfo);
		return super.networkLayerShouldUpdateAdvertisedDeviceInformation(toDeviceInfo, fromDeviceInfo);
	}

	// MARK: Attempting Direct Connections
	@Override
	public PairingUrl networkLayerPairingUrlUsedToStartConnection() {
		return pairingUrl;
	}

	@Override
	public boolean networkLayerShouldConnectToDevice(PairingUrl pairingUrl)
	{
		// Protocol 0 denotes a discoverable pairing URL
		if (pairingUrl.protocol != 0) {
			throw new IllegalArgumentException(String.format("Argument pairingURL=%s must be a discoverable pairing URL", pairingUrl)); //$NON-NLS-1$
		}
		BluetoothAdapter localAdapter = getDefaultAdapter();
		// The clone is what gets stored and passed to the discoverer, which shields it from later
		// changes by the caller.
		pairingUrl = (PairingUrl) pairingUrl.clone();

		synchronized (synchronizingObject)
		{
			// onNetworkLayerDidStartDirectConnection is raised even when the adapter then turns
			// out to be disabled and false is returned.
			networkLayerShouldShutdown(false);
			onNetworkLayerDidStartDirectConnection(pairingUrl);

			if (!localAdapter.isEnabled()) {
				return false;
			}
			continueDirectConnectionWithAdapterEnabled(localAdapter, pairingUrl);

			return true;
		}
	}

	protected void continueDirectConnectionWithAdapterEnabled(BluetoothAdapter adapter, PairingUrl pairingUrl)
	{
		this.pairingUrl = pairingUrl;
		// pairingUrl must be set before the discoverer exists, because connectToDevice matches
		// candidate devices against it.
		discoverer = factory.createDiscoverer(context, pairingUrl, new BluetoothDiscoverer.Listener() {
			@Override
			public void failConnection(PairingUrl pairingUrl, int pairingError) {
				BluetoothNetworkLayerBase.this.failToStartDirectConnection(pairingUrl, pairingError, null);
			}

			@Override
			public void connectToDevice(BluetoothDevice device) {
				BluetoothNetworkLayerBase.this.networkLayerShouldConnectToDevice(device);
			}
		});
	}

	// MARK: Discovering Devices
	@Override
	public boolean networkLayerShouldDiscoverDevices()
	{
		// onNetworkLayerDidStartDiscovery is raised before the adapter check, so it fires even
		// when false is returned.
		onNetworkLayerDidStartDiscovery(null);
		
		BluetoothAdapter localAdapter = getDefaultAdapter();
		if (!localAdapter.isEnabled()) {
			return false;
		}
		continueDiscoveryWithAdapterEnabled(localAdapter);

		return true;
	}

	protected void continueDiscoveryWithAdapterEnabled(BluetoothAdapter adapter)
	{
		throw new RuntimeException("Not yet, sorry!");
	}

	// MARK: Exchanging Data
	@Override
	public void networkLayerShouldSendPacketFromTransportLayer(Packet packet, TransportLayer transportLayer)
	{
        android.util.Log.d(TAG, "networkLayerShouldSendPacketFromTransportLayer: " + packet);
		// The checksum is refreshed before sending, because processIncomingPacketForConnection on
		// the receiving side rejects packets whose checksum fails.
		packet.updateChecksum();

		BluetoothClient client;
		BluetoothServer server;

		synchronized (synchronizingObject)
		{
			// Packets from any transport layer other than the current one are dropped, for example
			// from a connection that has already been replaced.
			if (transportLayer != this.transportLayer) {
				android.util.Log.d(TAG, "wrong transport layer");
				return;
			}
			client = this.client;
			server = this.server;
		}
		// If a client and a server are both present, the same buffer is sent through both.
		if (client != null)
		{
			onNetworkLayerWillSendOutgoingPacketForConnection(packet, transportLayer.sessionLayer());

			client.processOutgoingPacketForConnection(transportLayer, packet.buffer);
		}
		if (server != null)
		{
			onNetworkLayerWillSendOutgoingPacketForConnection(packet, transportLayer.sessionLayer());

			server.processOutgoingPacketForConnection(transportLayer, packet.buffer);
		}
	}

	@Override
	public void networkLayerShouldTerminateConnectionForTransportLayer(TransportLayer transportLayer, String message)
	{
        android.util.Log.d(TAG, "networkLayerShouldTerminateConnectionForTransportLayer: " + message);

        ClassLoader oldClassLoader = updateThread();
		try {
			BluetoothClient client;
			BluetoothServer server;
			synchronized (synchronizingObject)
			{
				if (transportLayer != this.transportLayer) {
					android.util.Log.d(TAG, "wrong transport");
					return;
				}
				// Only the client and the connection state are cleared here. The server is kept
				// for further connections and is told just to disconnect this transport layer.
				pairingUrl = null;

				client = this.client;
				this.client = null;

				server = this.server;

				this.transportLayer = null;
			}
			if (client != null)
			{
				client.close();
			}
			if (server != null)
			{
				server.disconnect(transportLayer);
			}
			if (transportLayer != null)
			{
				// Tearing down the transport layer stops the timer, tells the transport layer,
				// then reports the session layer as abolished; terminateConnection uses the same
				// order.
				networkLayerShouldStopPacketTimer();

				SessionLayer sessionLayer = transportLayer.sessionLayer();
				transportLayer.networkLayerDidTerminateConnection(this);

				onNetworkLayerDidAbolishConnection(sessionLayer);
			}
		} finally {
			restoreThread(oldClassLoader);
		}
	}

	@Override
	protected void networkLayerPacketTimerTicked()
	{
		TransportLayer transportLayer;
		synchronized (synchronizingObject) {
			transportLayer = this.transportLayer;
		}
		if (transportLayer != null)
		{
			// Timer tasks run only while a connection exists; a tick after disconnect finds null
			// and does nothing.
			transportLayer.transportLayerShouldExecuteTimerTasks(this, networkLayerCurrentTimeMillis());
		}
	}

	// MARK: Inquiring State
	@Override
	public List<TransportLayer> networkLayerGetActiveTransportLayers()
	{
		TransportLayer transportLayer;
		synchronized (synchronizingObject) {
			transportLayer = this.transportLayer;
		}
		if (transportLayer != null) {
			List<TransportLayer> ret = new ArrayList<TransportLayer>();
			ret.add(transportLayer);
			return ret;
		}
		// With no connection this returns null rather than an empty list; otherwise the list holds
		// the single active layer.
		return null;
	}

	@Override
	public PairingUrl networkLayerPairingUrlForTransportLayer(TransportLayer transportLayer)
	{
		synchronized (synchronizingObject)
		{
			// The pairing URL is only given out for the current connection's transport layer.
			return transportLayer == this.transportLayer ? pairingUrl : null;
		}
	}

	// MARK: Terminating
	@Override
	public boolean networkLayerShouldShutdown(boolean disconnectedByRemote)
	{
		android.util.Log.d(TAG, "networkLayerShouldShutdown: " + disconnectedByRemote);

        ClassLoader oldClassLoader = updateThread();

		try {
			TransportLayer transportLayer;
			BluetoothDiscoverer discoverer;
			BluetoothClient client;
			BluetoothAdvertiser advertiser;
			BluetoothServer server;
			// All fields are detached under the lock, so a second concurrent call finds nulls and
			// closes nothing twice.
			synchronized (synchronizingObject) {
				pairingUrl = null;
				deviceInfo = null;

				transportLayer = this.transportLayer;
				this.transportLayer = null;

				discoverer = this.discoverer;
				this.discoverer = null;

				client = this.client;
				this.client = null;

				advertiser = this.advertiser;
				this.advertiser = null;

				server = this.server;
				this.server = null;
			}
			if (advertiser != null) {
				advertiser.close();
			}
			if (discoverer != null) {
				discoverer.close();
			}
			if (client != null)
			{
				client.close();
			}
			if (server != null) {
				server.close();
			}
			if (transportLayer != null) {
				SessionLayer sessionLayer = transportLayer.sessionLayer();
				transportLayer.networkLayerDidTerminateConnection(this);

				onNetworkLayerDidAbolishConnection(sessionLayer);
			}
			networkLayerShouldStopPacketTimer();

			onNetworkLayerDidShutdown(null);
		} catch (Exception ex) {
			android.util.Log.d(TAG, "Exception occurred during shutdown: ", ex);
		} finally {
			restoreThread(oldClassLoader);
		}
		android.util.Log.d(TAG, "Shutdown correctly.");
		return true;
	}

	private boolean networkLayerShouldConnectToDevice(BluetoothDevice device)
	{
		synchronized (synchronizingObject)
		{
			if (pairingUrl != null)
			{
				// A device matches on an exact address string or on a name that ends with the URL
				// identifier, for example the name "Sensor-1234" with identifier "1234".
				if ((device.getAddress().equals(pairingUrl.eui().toString()))
					|| ((device.getName() != null)
							&& (device.getName().endsWith(pairingUrl.identifier()))))
				{
                    this.client = factory.createClient(this.context, device, new BluetoothClient.Listener() {
                        @Override
                        public Object establishConnection(int maximumTransportUnit) {
                            // False marks the link as outgoing, so the transport layer gets
                            // networkLayerDidEstablishOutgoingConnection.
                            return BluetoothNetworkLayerBase.this.establishConnection(maximumTransportUnit, false);
                        }
                        @Override
                        public void failConnection(PairingUrl pairingUrl, int pairingError) {
                            BluetoothNetworkLayerBase.this.failToStartDirectConnection(pairingUrl, pairingError, null);
                        }
                        @Override
                        public void processIncomingPacketForConnection(Object layer, byte[] buffer) {
                            BluetoothNetworkLayerBase.this.processIncomingPacketForConnection((TransportLayer)layer, buffer);
                        }
                        @Override
                        public void terminateConnection(Object layer) {
                            BluetoothNetworkLayerBase.this.terminateConnection((TransportLayer)layer);
                        }
                    });
					return true;
				}
			}

			// A non-matching device or an unset pairingUrl, for example after shutdown, creates no
			// client.
			return false;
		}
	}

	private void failToStartDirectConnection(PairingUrl pairingUrl, int pairingError, Exception cause)
	{
        ClassLoader oldClassLoader = updateThread();
        try {
            onNetworkLayerDidFailToStartDirectConnection(pairingUrl, pairingError, cause);
            // Both failure paths report the error first and then shut everything down, passing
            // disconnectedByRemote as true.
            networkLayerShouldShutdown(true);
        } finally {
            restoreThread(oldClassLoader);
        }
	}

	private void failToAdvertise(Exception cause)
	{
        ClassLoader oldClassLoader = updateThread();
        try {
            onNetworkLayerDidStopAdvertising(cause);
            networkLayerShouldShutdown(true);
        } finally {
            restoreThread(oldClassLoader);
        }
	}

	private TransportLayer establishConnection(int maximumTransportUnit, boolean didAccept)
	{
        ClassLoader oldClassLoader = updateThread();
		try {
			TransportLayer transportLayer;
			SessionLayer sessionLayer;
			synchronized (synchronizingObject)
			{
				// The packet size follows the link's MTU; a client passing 100 makes
				// processIncomingPacketForConnection accept only 100-byte buffers.
				packetCharacteristics.setBytesPerPacket(maximumTransportUnit);
				transportLayer = this.transportLayerClassFactory.createTransportLayer(this);
				sessionLayer = this.sessionLayerClassFactory.createSessionLayer(transportLayer);

				// The new layer replaces any earlier one without terminating it; send and receive
				// then ignore the earlier layer as stale.
				this.transportLayer = transportLayer;
			}
			if (didAccept) {
				transportLayer.networkLayerDidAcceptIncomingConnection(this);
			} else {
				transportLayer.networkLayerDidEstablishOutgoingConnection(this);
			}
			onNetworkLayerDidEstablishConnection(sessionLayer);

			networkLayerShouldStartPacketTimer();

			// The returned transport layer becomes the client's or server's handle and is later
			// passed back as the connection object.
			return transportLayer;

		} finally {
            restoreThread(oldClassLoader);
        }
	}

	private void terminateConnection(TransportLayer transportLayer)
	{
		TransportLayer storedTransportLayer;

		synchronized (synchronizingObject)
		{
			storedTransportLayer = this.transportLayer;
			// Clearing only on a match makes repeated or stale calls harmless: the second call
			// sees a different stored layer and does nothing.
			if (storedTransportLayer == transportLayer) {
				this.transportLayer = null;
			}
		}
		if (storedTransportLayer != null && storedTransportLayer == transportLayer)
		{
			networkLayerShouldStopPacketTimer();

			SessionLayer sessionLayer = storedTransportLayer.sessionLayer();
			storedTransportLayer.networkLayerDidTerminateConnection(this);

			onNetworkLayerDidAbolishConnection(sessionLayer);
		}
	}

	private void processIncomingPacketForConnection(TransportLayer transportLayer, byte[] buffer) {
        android.util.Log.d(TAG, "processIncomingPacketForConnection");

        ClassLoader oldClassLoader = updateThread();
		try {
			synchronized (synchronizingObject)
			{
				if (transportLayer != this.transportLayer) {
                    android.util.Log.d(TAG, "wrong transport layer");
                    return;
				}
			}
			// A null buffer is treated as length 0. The packet is at least 20 bytes long and only
			// the received bytes are copied into it.
			int length = buffer == null ? 0 : buffer.length;
			Packet packet = new Packet(Math.max(length, 20));
			if (buffer != null)
			{
				System.arraycopy(buffer, 0, packet.buffer, 0, length);
			}
			// Both the exact length and the checksum must pass. A 60-byte buffer when
			// bytesPerPacket is 100 goes to the malformed-packet callback.
			if ((length == packetCharacteristics.bytesPerPacket()) && packet.verifyChecksum()) {
				android.util.Log.d(TAG, "received packet: " + packet);
				onNetworkLayerWillProcessIncomingPacketForConnection(packet, transportLayer.sessionLayer());

				transportLayer.networkLayerDidReceivePacket(this, packet);
			} else {
                android.util.Log.d(TAG, "bad packet");
				onNetworkLayerDidReceiveMalformedPacketFromConnection(packet, length, transportLayer.sessionLayer());
			}
		} finally {
			restoreThread(oldClassLoader);
		}
	}

    private void restartAdvertiser()
	{
		synchronized (synchronizingObject)
		{
		    // Nothing happens unless advertising is active, since shutdown sets advertiser to
		    // null.
		    if (advertiser != null) {
		        advertiser.reInit();
            }
		}
	}

    /**
     * Callbacks arrive on Bluetooth or client threads, so the application's class loader is
     * installed for the duration and restored in finally by the caller.
     */
    private ClassLoader updateThread() {
        // Put the context's class loader onto the current thread and return the previous one.
        ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(context.getClassLoader());
        return oldClassLoader;
    }

    private void restoreThread(ClassLoader classLoader) {
        Thread.currentThread().setContextClassLoader(classLoader);
    }

    // MARK: State
	private BluetoothClient client;
	private BluetoothServer server;
	private BluetoothAdvertiser advertiser;
	private BluetoothDiscoverer discoverer;

	private final Object synchronizingObject;
	private TransportLayer.ClassFactory transportLayerClassFactory;
	private SessionLayer.ClassFactory sessionLayerClassFactory;
	private TransportLayer transportLayer;
	private DeviceInformation deviceInfo;
	private PairingUrl pairingUrl;
	private Context context;
	private ClassFactory factory;
}
