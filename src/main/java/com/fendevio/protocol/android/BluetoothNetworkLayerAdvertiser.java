package com.fendevio.protocol.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.Message;
import com.fendevio.protocol.Packet;

/**
 * Bluetooth classic advertiser implementation.
 */
public class BluetoothNetworkLayerAdvertiser implements BluetoothAdvertiser, AsyncBluetoothServerSocket.Listener
{
    /**
     * Fields that are provided by the constructor.
     */
    BluetoothAdvertiser.Listener listener;
    /**
     * This is a copy of the constructor's information, always marked in use.
     */
    DeviceInformation deviceInformation;

    /**
     * Server socket accepting advertisement connections.
     */
    AsyncBluetoothServerSocket asyncServer;

    /**
     * Constructor.
     */
    public BluetoothNetworkLayerAdvertiser(
        BluetoothAdapter adapter,
        DeviceInformation deviceInformation,
        BluetoothAdvertiser.Listener listener)
    {
        this(adapter, deviceInformation, listener, new AsyncBluetoothServerSocket.Factory());
    }

    /**
     * Constructor.
     */
    public BluetoothNetworkLayerAdvertiser(
        BluetoothAdapter adapter,
        DeviceInformation deviceInformation,
        BluetoothAdvertiser.Listener listener,
        AsyncBluetoothServerSocket.Factory asyncFactory)
    {
        // Save paramters.
        this.listener = listener;
        // Only the copy is marked in use, so every connection is answered with information showing
        // the device as in use.
        this.deviceInformation = deviceInformation.clone();
        this.deviceInformation.setInUse(true);

        // Start listening for mobile clients.
        this.asyncServer = asyncFactory.create(
            adapter,
            deviceInformation.friendlyName(),
            BluetoothNetworkLayer.ADVERTISEMENT_SERVICE_UUID,
            this);
    }

    /**
     * Stops advertising. Implementation for BluetoothAdvertiser interface.
     */
    @Override
    public void close()
    {
        this.asyncServer.close();
        // The listener is cleared after the socket closes, so a later onFailed reaches no one.
        this.listener = null;
    }

    /**
     * Async bluetooth server socket failed event callback.
     */
    @Override
    public void onFailed()
    {
        // A local copy keeps a close() between the check and the call from clearing it.
        BluetoothAdvertiser.Listener listener = this.listener;
        if (listener != null)
        {
            listener.failToAdvertise();
        }
    }

    /**
     * Async bluetooth server socket connected event callback.
     */
    @Override
    public void onConnected(BluetoothDevice device)
    {
        // The device information is serialized into the payload region of a 100-byte packet.
        Packet packet = new Packet(100);
        Message.serialize(
            this.deviceInformation,
            packet.buffer,
            packet.payloadIndex(),
            packet.payloadLength());
        packet.updateChecksum();
        this.asyncServer.sendPacket(device, packet.buffer);
        try
        {
            // The 500 ms pause before disconnecting gives the peer time to read the packet. It
            // blocks the calling thread, and an interrupt only cuts the wait short.
            Thread.sleep(500);
        }
        catch (InterruptedException e)
        {
            // Do nothing
        }
        // Each advertisement connection receives one packet and is then dropped.
        this.asyncServer.disconnect(device);
    }

    /**
     * Async bluetooth server socket disconnected event callback.
     */
    @Override
    public void onDisconnected(BluetoothDevice device)
    {
        // Do nothing.
    }

    /**
     * Async bluetooth server socket packet received event callback.
     */
    @Override
    public void onPacketReceived(byte[] packet)
    {
        // Do nothing.
    }
}
