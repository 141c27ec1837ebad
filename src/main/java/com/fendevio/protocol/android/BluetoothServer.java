/*
 * Contract between a Bluetooth server and its owner. The owner drives the server with handles
 * obtained from Listener, and the server reports connections, packets and advertising failures
 * back through Listener.
 */
package com.fendevio.protocol.android;

import com.fendevio.protocol.DeviceInformation;

public interface BluetoothServer {
    public interface Listener {
        Object establishConnection(int speed);

        void terminateConnection(Object connection);

        void failToAdvertise();

        void onDeviceDisconnected();

        void processIncomingPacketForConnection(Object connection, byte[] packet);
    }

    void disconnect(Object handle);

    void updateDeviceInformation(DeviceInformation deviceInfo);

    void close();

    void processOutgoingPacketForConnection(Object handle, byte[] packet);
}
