/*
 * Wraps an asynchronous Bluetooth server socket that serves one peer at a time, and bridges it to
 * a BluetoothServer.Listener through opaque connection handles. The socket advertises SERVICE_UUID
 * under the device's friendly name. It is closed while the device is in use and recreated when the
 * device is free. When a peer connects, the listener supplies a handle, and incoming packets,
 * outgoing packets and disconnects are routed between the socket's current device and that handle.
 * Most methods copy the shared fields under synchronizingObject and make listener and socket calls
 * after releasing it.
 */
package com.fendevio.protocol.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.fendevio.protocol.DeviceInformation;

import java.util.UUID;

public class BluetoothNetworkLayerServer implements BluetoothServer, AsyncBluetoothServerSocket.Listener {
    BluetoothAdapter adapter;
    /**
     * The handle returned by the listener's establishConnection for the current peer. It is null
     * while no peer is connected.
     */
    Object handle;
    /**
     * The peer reported by the last onConnected. It is reset together with handle.
     */
    BluetoothDevice currentDevice;
    AsyncBluetoothServerSocket server;
    BluetoothServer.Listener listener;
    AsyncBluetoothServerSocket.Factory serverFactory;
    private final Object synchronizingObject = new Object();
    private static final String TAG = BluetoothNetworkLayerServer.class.getSimpleName();

    public BluetoothNetworkLayerServer(BluetoothAdapter adapter, DeviceInformation deviceInfo, BluetoothServer.Listener listener) {
        this(adapter, deviceInfo, listener, new AsyncBluetoothServerSocket.Factory());
    }

    /**
     * The service record UUID the socket advertises, both at construction and when
     * updateDeviceInformation recreates the socket.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("e18fc7ab-1d6a-48ad-93cc-569bff1aa4fc");

    public BluetoothNetworkLayerServer(BluetoothAdapter adapter, DeviceInformation deviceInfo, BluetoothServer.Listener listener, AsyncBluetoothServerSocket.Factory serverFactory) {
        this.listener = listener;
        synchronized (synchronizingObject) {
            Log.d(TAG, "starting bt server");
            this.serverFactory = serverFactory;
            this.adapter = adapter;
            server = serverFactory.create(adapter, deviceInfo.friendlyName(), SERVICE_UUID, this);
        }
    }

    /**
     * Keeps the socket in step with inuse. If the device is not in use and there is no socket, one
     * is created; if it is in use and a socket exists, the socket is closed and dropped. The other
     * two combinations change nothing, and the friendly name is read only when a socket is
     * created.
     */
    public void updateDeviceInformation(DeviceInformation deviceInfo) {
        synchronized (synchronizingObject) {
            if (server == null && !deviceInfo.inuse()) {
                Log.d(TAG, "starting bt server");
                server = serverFactory.create(adapter, deviceInfo.friendlyName(), SERVICE_UUID, this);
            }
            else if (server != null && deviceInfo.inuse()) {
                server.close();
                server = null;
            }
        }
    }

    public void disconnect(Object handle) {
        BluetoothServer.Listener l;
        BluetoothDevice d;
        Object h;
        AsyncBluetoothServerSocket s;
        synchronized (synchronizingObject) {
            // Only the current connection's handle is accepted, and a stale one is ignored. If
            // both handles are null the check passes, but the null device below makes the call a
            // no-op.
            if (handle != this.handle) {
                Log.d(TAG, "wrong handle in disconnect");
                return;
            }
            l = this.listener;
            d = this.currentDevice;
            h = this.handle;
            s = this.server;
            this.currentDevice = null;
            this.handle = null;
        }
        if (!verifyListener(l))
            return;
        // The socket drops the device first, and then the listener is told to end the handle.
        if (d != null) {
            Log.d(TAG, "terminating connection");
            if (s != null)
                s.disconnect(d);
            l.terminateConnection(h);
        }
    }

    public void close() {
        Log.d(TAG, "close");
        BluetoothServer.Listener l;
        Object h;
        AsyncBluetoothServerSocket s;
        // Clearing listener makes every later callback return early through verifyListener.
        synchronized (synchronizingObject) {
            l = listener;
            listener = null;
            currentDevice = null;
            h = handle;
            handle = null;
            s = server;
            server = null;
        }
        // An open connection is reported as terminated before the socket is closed.
        if (h != null && l != null) {
            Log.d(TAG, "terminating connection");
            l.terminateConnection(h);
        }
        if (s != null)
            s.close();
    }

    @Override
    public void onFailed() {
        Log.e(TAG, "Could not start Bluetooth service");
        listener.failToAdvertise();
    }

    @Override
    public void onConnected(BluetoothDevice device) {
        Log.d(TAG, String.format("onConnected addr=%s", device.getAddress()));
        BluetoothServer.Listener l;
        synchronized (synchronizingObject) {
            l = this.listener;
        }
        if (!verifyListener(l))
            return;
        Log.d(TAG, "establishing connection");
        // The listener creates the connection object with speed argument 100. Its result becomes
        // the handle paired with this device for later packets and disconnect.
        final Object localHandle = l.establishConnection(100);
        synchronized (synchronizingObject) {
            handle = localHandle;
            currentDevice = device;
        }

    }

    @Override
    public void onDisconnected(BluetoothDevice device) {
        Log.d(TAG, String.format("onDisconnected addr=%s", device.getAddress()));
        BluetoothServer.Listener l;
        BluetoothDevice d;
        Object h;
        synchronized (synchronizingObject) {
            l = this.listener;
            // The device snapshot decides whether a connection existed, so a disconnect with no
            // current device does not call terminateConnection. The device argument is only
            // logged, not compared.
            d = this.currentDevice;
            currentDevice = null;
            h = handle;
            handle = null;
        }
        if (!verifyListener(l))
            return;
        if (d != null) {
            Log.d(TAG, "disconnected");
            l.terminateConnection(h);
        }
    }

    @Override
    public void onPacketReceived(byte[] packet) {
        BluetoothServer.Listener l;
        Object h;
        synchronized (synchronizingObject) {
            l = this.listener;
            h = this.handle;
        }
        if (!verifyListener(l))
            return;
        // Packets that arrive before onConnected has stored a handle are dropped.
        if (h != null)
            l.processIncomingPacketForConnection(h, packet);
    }

    @Override
    public void processOutgoingPacketForConnection(Object handle, byte[] packet) {
        Log.d(TAG, "processOutgoingPacketForConnection");
        BluetoothServer.Listener l;
        AsyncBluetoothServerSocket s;
        BluetoothDevice d;
        Object h;
        synchronized (synchronizingObject) {
            l = this.listener;
            s = this.server;
            d = this.currentDevice;
            h = this.handle;
        }
        if (!verifyListener(l))
            return;
        if (d == null) {
            Log.d(TAG, "no device");
            return;
        }
        // Compares the caller's handle with the current one, so packets for an ended connection
        // are not sent to a newer peer.
        if (h != handle) {
            Log.d(TAG, "wrong handle");
            return;
        }
        if (s == null) {
            Log.d(TAG, "no server");
            return;
        }
        s.sendPacket(d, packet);
    }

    private boolean verifyListener(BluetoothServer.Listener l) {
        if (l == null) {
            Log.d(TAG, "closed");
            return false;
        }
        return true;
    }
}
