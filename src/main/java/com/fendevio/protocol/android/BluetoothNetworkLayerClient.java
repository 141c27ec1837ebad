/*
 * Runs an outgoing RFCOMM connection to one Bluetooth device on its own thread, which starts from
 * the constructor. The thread picks a service UUID from the device's cached UUIDs and connects,
 * falling back to a reflective channel-1 socket if that fails. It then wraps the socket in a
 * packet socket, asks the listener for a connection handle and forwards each received packet until
 * reading stops. close may run on any thread: it nulls the shared fields under
 * synchronizationObject, and the reader and sender treat a null listener, socket or handle as
 * closed.
 */
package com.fendevio.protocol.android;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;
import android.util.Log;

import com.fendevio.core.EUI;
import com.fendevio.protocol.PairingUrl;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BluetoothNetworkLayerClient implements BluetoothClient {
	private static final String TAG = BluetoothNetworkLayerClient.class.getSimpleName();

    /** Used to synchronize between the different methods that read and write. */
	private final Object synchronizationObject;
	private final PairingUrl url;
	private BluetoothDevice device;
	private Thread clientThread;
	private BluetoothPacketSocket.Factory packetSocketFactory;
	private BluetoothPacketSocket packetSocket;
	private Object handle;
	private Listener listener;

	public BluetoothNetworkLayerClient(BluetoothDevice device, Listener listener, BluetoothPacketSocket.Factory packetSocketFactory) {
		this.synchronizationObject = new Object();
		// The URL is built from the device address and is only used when reporting connection
		// failures to the listener.
		this.url = new PairingUrl(EUI.parse(device.getAddress()));
		this.device = device;
		this.listener = listener;
		this.packetSocketFactory = packetSocketFactory;
		start();
	}

	private void start()
	{
		clientThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				read();
			}
		});
		clientThread.setName(TAG);
		clientThread.start();
	}

	@Override
    public void close() {
        Log.d(TAG, "close");
		BluetoothPacketSocket packetSocket;

		synchronized (synchronizationObject)
		{
			handle = null;
			packetSocket = this.packetSocket;
			this.packetSocket = null;
			listener = null;
			device = null;
		}
		if (packetSocket != null)
		{
			packetSocket.close();
		}
	}


	/**
	 * Runs on clientThread. The listener and device are snapshotted, so a concurrent close does
	 * not null them mid-setup.
	 */
	protected void read() {
		BluetoothClient.Listener listener;
		BluetoothDevice device;
		synchronized (synchronizationObject) {
			listener = this.listener;
			device = this.device;
		}
		if (!verifyListener(listener)) {
			return; // if already closed
		}
		ParcelUuid[] deviceUuids = device.getUuids();
		final List<ParcelUuid> uuids = Arrays.asList(deviceUuids != null ? deviceUuids : new ParcelUuid[0]);

		BluetoothSocket socket = null;
		boolean serverDiscovered = false;

		// Candidates are tried in this order, and the first one the device lists decides the
		// socket; if creating that socket throws, no other UUID is tried.
		for (UUID uuid : Arrays.asList(BluetoothNetworkLayerServer.SERVICE_UUID, BluetoothNetworkLayer.SERVICE_UUID_ANDROID6, BluetoothNetworkLayer.SERIAL_SERVICE_UUID)) {
			if (!uuids.contains(new ParcelUuid(uuid))) {
				continue;
			}
			serverDiscovered = true;
			// Fix the UUID
			if (uuid.equals(BluetoothNetworkLayer.SERVICE_UUID_ANDROID6)) {
				uuid = BluetoothNetworkLayerServer.SERVICE_UUID;
			}

			try {
				socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
				break;
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
		}

		// Code 2 is reported only when the device shows the advertisement UUID but none of the
		// service UUIDs; every other setup failure ends in code 1.
		if (!serverDiscovered && uuids.contains(new ParcelUuid(BluetoothNetworkLayer.ADVERTISEMENT_SERVICE_UUID))) {
			// The device advertises, but none of the service UUIDs was found
			listener.failConnection(url, 2);
			return;
		}

		boolean connectFailed = false;

		if (socket != null) {
			try {
				socket.connect();
			} catch (IOException e) {
				closeQuietly(socket);
				socket = null;
				connectFailed = true;
				Log.w(TAG, "BluetoothSocket.connect failed: " + e.getMessage());
			}
		}
		if (connectFailed) {
			try {
				// Fall back to the hidden createRfcommSocket method via reflection
				Log.w(TAG, "Trying BluetoothSocket.connect work around");
				Method method = device.getClass().getMethod("createRfcommSocket", int.class);
				socket = (BluetoothSocket) method.invoke(device, 1 /* RFCOMM channel 1 */);
				socket.connect();
			} catch (Exception e) {
				closeQuietly(socket);
				socket = null;
				Log.w(TAG, "BluetoothSocket.connect work around failed: " + e.getMessage());
			}
		}

		if (socket == null) {
			listener.failConnection(url, 1);
			return;
		}

		// If close ran during connect, the new socket is closed instead of being wrapped, and the
		// connection is never established.
		synchronized (synchronizationObject)
		{
			if (this.listener == null) { // if already closed
				closeQuietly(socket);
				return;
			}
			this.packetSocket = this.packetSocketFactory.create(socket);
		}

		// 100 must match the buffer size in readPacket, because the base layer only accepts
		// incoming packets of exactly bytesPerPacket bytes.
		int maximumTransportUnit = 100;
		Object handle = listener.establishConnection(maximumTransportUnit);
		synchronized (synchronizationObject)
		{
			if (this.listener != null) { // unless already closed
				this.handle = handle;
			}
		}
		try {
			while (readPacket(listener));
		} catch (IOException e) {
			Log.d(TAG, "closed with IOException: " + e.getMessage());
		} finally {
			// The listener is told the connection ended however the loop exits, whether by a false
			// read or by an IOException.
			listener.terminateConnection(handle);
		}
		close();
	}
	
	private boolean readPacket(Listener listener) throws IOException {
		byte[] buffer = new byte[100];
		
		BluetoothPacketSocket packetSocket;
		Object handle; 
		
		synchronized (synchronizationObject)
		{
			packetSocket = this.packetSocket;
			handle = this.handle;
		}
		if (packetSocket == null)
		{
            Log.d(TAG, "no socket");
            return false;
		}
		if (handle == null)
		{
            Log.d(TAG, "no handle");
			return false;
		}

		// The buffer is passed on only when readPacket reports true; a false ends the read loop.
		boolean ret = packetSocket.readPacket(buffer);
		
		if (ret)
		{
			listener.processIncomingPacketForConnection(handle, buffer);
		}
		return ret;
	}

	@Override
    public void processOutgoingPacketForConnection(Object connection, byte[] buffer)
	{
        Log.d(TAG, "processOutgoingPacketForConnection");
        Listener listener;
		Object handle;
		BluetoothPacketSocket packetSocket;
		
		synchronized (synchronizationObject)
		{
			listener = this.listener;
			handle = this.handle;
			packetSocket = this.packetSocket;
		}
		if (!verifyListener(listener)) return; // if already closed
		// The handle is compared by identity with the connection object, so only the transport
		// layer returned by establishConnection can send.
		if ((handle == null) || (handle != connection)) {
            Log.d(TAG, "wrong transport layer");
			return;
		}
		packetSocket.sendPacket(buffer);		
		packetSocket.flushPackets();
	}

	private boolean verifyListener(Listener listener) {
		if (listener == null)
		{
            Log.d(TAG, "closed");
            return false;
		}
		return true;

	}

	/**
	 * Close failures are ignored, so cleanup never hides the connect error that led to it.
	 */
	private void closeQuietly(BluetoothSocket socket) {
		if (socket == null) {
			return;
		}
		try {
			socket.close();
		} catch (IOException e) {
			// ignored
		}
	}
}
