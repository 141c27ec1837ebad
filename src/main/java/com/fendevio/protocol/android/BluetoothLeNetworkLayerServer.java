/*
 * Runs a Bluetooth LE GATT server that publishes one primary service and connects a single
 * registered central to a BluetoothServer.Listener. A central registers by writing an MTU to the
 * MTU write characteristic. That opens a listener connection and stores its handle together with
 * the device. After that, packets written to the write characteristic go to the listener, and
 * outgoing packets go back as notifications on the read characteristic. The listener, device,
 * handle, server and device information are shared between GATT callback threads and callers. Each
 * method copies them into locals under synchronizingObject and then acts outside the lock. close()
 * sets the listener to null, so later callbacks stop at verifyListener.
 */
package com.fendevio.protocol.android;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.DeadObjectException;
import android.util.Log;

import com.fendevio.protocol.DeviceInformation;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Bluetooth low energy network layer server implementation.
 */
public class BluetoothLeNetworkLayerServer extends BluetoothGattServerCallback implements BluetoothServer
{
    private static final String TAG = BluetoothLeNetworkLayerServer.class.getSimpleName();

    /**
     * Lock for synchronizing.
     */
    private final Object synchronizingObject = new Object();

    /**
     * State variable.
     */
    BluetoothServer.Listener listener;

    /**
     * State variable.
     */
    private DeviceInformation deviceInformation;

    /**
     * State variable.
     */
    BluetoothDevice currentDevice;

    /**
     * State variable.
     */
    Object handle;

    /**
     * State variable.
     */
    BluetoothGattServer server;

    /**
     * Contruct using Android Context and the listener to receive callbacks.
     */
    public BluetoothLeNetworkLayerServer(Context context, DeviceInformation information, BluetoothServer.Listener listener)
    {
        // Create BLE service.
        this.listener = listener;
        // The manager is only needed further down, to open the GATT server once the whole service
        // has been built.
        BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Every characteristic created below is added to this service before the service is handed
        // to the server.
        BluetoothGattService service = new BluetoothGattService(BluetoothLeNetworkLayer.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Outgoing packets are stored in this characteristic and pushed with notifications by
        // processOutgoingPacketForConnection, which is why it needs PROPERTY_NOTIFY as well as
        // read.
        BluetoothGattCharacteristic readCharacteristic = new BluetoothGattCharacteristic(
            BluetoothLeNetworkLayer.READ_UUID,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ);
        // This writable descriptor lets a central turn notifications on; onDescriptorWriteRequest
        // accepts nothing but the enable-notification value here.
        readCharacteristic.addDescriptor(
            new BluetoothGattDescriptor(BluetoothLeNetworkLayer.CONFIG_UUID,
            BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(readCharacteristic);
        // The packet inbox accepts only writes without response, and onCharacteristicWriteRequest
        // cancels any write to it that asks for a response.
        service.addCharacteristic(new BluetoothGattCharacteristic(
            BluetoothLeNetworkLayer.WRITE_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE));

        // Informations characteristics.
        final int mtu = 100;
        BluetoothGattCharacteristic mtuInformation = new BluetoothGattCharacteristic(
            BluetoothLeNetworkLayer.READ_MTU_UUID,
            BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ);
        // Stores 100 as a two-byte unsigned value starting at offset 0. This is the same upper
        // limit that onCharacteristicWriteRequest enforces on the MTU a client asks for.
        mtuInformation.setValue(mtu, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        service.addCharacteristic(mtuInformation);
        // Registration uses a write with response, and the handler rejects any other write type on
        // this characteristic.
        service.addCharacteristic(new BluetoothGattCharacteristic(
            BluetoothLeNetworkLayer.WRITE_MTU_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic nameInformation = new BluetoothGattCharacteristic(
            BluetoothLeNetworkLayer.NAME_UUID,
            BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ);
        try
        {
            // The name value is set only here, from the pairing URL identifier as UTF-8.
            // updateDeviceInformation does not change it.
            nameInformation.setValue(information.getDiscoverablePairingUrl().identifier().getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is a charset every Java platform must support, so this only converts a checked
            // exception that should not occur.
            throw new RuntimeException(e);
        }
        service.addCharacteristic(nameInformation);
        // These characteristics start without a value. onServiceAdded and later updates fill them
        // in, 20 bytes each.
        for (int i = 0; i < BluetoothLeNetworkLayer.DEVICE_INFORMATION_UUIDS.length; i++)
        {
            service.addCharacteristic(new BluetoothGattCharacteristic(
                BluetoothLeNetworkLayer.DEVICE_INFORMATION_UUIDS[i],
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ));
        }

        // Start server.
        synchronized (this.synchronizingObject)
        {
            Log.d(TAG, "starting gatt server");
            // Opening the server with this object as the callback means onServiceAdded can arrive
            // on another thread. Because that callback takes the same lock, it waits until
            // deviceInformation has been assigned below.
            this.server = bluetoothManager.openGattServer(context, this);
            this.server.addService(service);
            // A clone is stored rather than the caller's object. Its in-use flag stays as given,
            // and disconnect restores this stored state to the characteristics.
            this.deviceInformation = information.clone();
        }
    }

    /**
     * Update the device information.
     */
    @Override
    public void updateDeviceInformation(DeviceInformation information)
    {
        BluetoothGattServer serverLocal;
        DeviceInformation informationClone;
        synchronized (this.synchronizingObject)
        {
            // The server and the new clone are captured together, so the characteristics get
            // exactly the information that was stored.
            serverLocal = this.server;
            informationClone = information.clone();
            this.deviceInformation = informationClone;
        }
        this.updateDeviceInformationCharacteristics(serverLocal, informationClone);
    }

    /**
     * Update the device information characteristics.
     */
    private void updateDeviceInformationCharacteristics(BluetoothGattService service, DeviceInformation information)
    {
        // The 100-byte buffer is filled from the information's index for information.length bytes,
        // and the rest stays zero. Because of this, a length above 100 makes arraycopy throw.
        byte[] buffer = new byte[100];
        System.arraycopy(information.buffer, information.index, buffer, 0, information.length);
        for (int i = 0; i < BluetoothLeNetworkLayer.DEVICE_INFORMATION_UUIDS.length; i++)
        {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(BluetoothLeNetworkLayer.DEVICE_INFORMATION_UUIDS[i]);
            // Slice i covers bytes i*20 to i*20+19. For example, the third UUID (i=2) gets bytes
            // 40 to 59. Slices past the end of the buffer are padded with zeros by copyOfRange.
            characteristic.setValue(Arrays.copyOfRange(buffer, i * 20, i * 20 + 20));
        }
    }

    /**
     * Update the device information characteristics.
     */
    private void updateDeviceInformationCharacteristics(BluetoothGattServer server, DeviceInformation information)
    {
        // Finds this server's service by SERVICE_UUID and fills in its device information
        // characteristics.
        this.updateDeviceInformationCharacteristics(server.getService(BluetoothLeNetworkLayer.SERVICE_UUID), information);
    }

    /**
     * Disconnect from peer.
     */
    @Override
    public void disconnect(Object localHandle)
    {
        BluetoothServer.Listener listener;
        BluetoothDevice device;
        Object handle;
        DeviceInformation informationClone;
        BluetoothGattServer serverLocal;
        synchronized (this.synchronizingObject)
        {
            // The caller's handle is compared by identity with the current one, so a stale handle
            // from an earlier registration is ignored.
            if (localHandle != this.handle)
            {
                Log.d(TAG, "wrong handle in disconenct");
                return;
            }
            listener = this.listener;
            device = this.currentDevice;
            handle = this.handle;
            informationClone = this.deviceInformation.clone();
            serverLocal = this.server;
            // Clearing the device and handle under the lock makes concurrent callbacks and
            // outgoing packets see that nothing is registered.
            this.currentDevice = null;
            this.handle = null;
        }
        if (!this.verifyListener(listener))
        {
            return;
        }
        // When a device was registered, the BLE link is cancelled and the listener connection is
        // terminated. The stored information is then published again; it lacks the in-use flag
        // that registration set only on its clone.
        if (device != null)
        {
            Log.d(TAG, "terminating connection");
            serverLocal.cancelConnection(device);
            listener.terminateConnection(handle);
            this.updateDeviceInformationCharacteristics(serverLocal, informationClone);
        }
    }

    /**
     * Close.
     */
    @Override
    public void close()
    {
        Log.d(TAG, "close");
        BluetoothServer.Listener listener;
        Object handle;
        BluetoothGattServer serverLocal;
        synchronized (this.synchronizingObject)
        {
            // The listener, device, handle and server are all taken and cleared in one step. After
            // this, every callback that calls verifyListener returns early.
            listener = this.listener;
            this.listener = null;
            this.currentDevice = null;
            handle = this.handle;
            this.handle = null;
            serverLocal = this.server;
            this.server = null;
        }
        // The listener is asked to terminate its connection only if a handle was registered at the
        // moment of closing.
        if (handle != null)
        {
            if (listener != null)
            {
                Log.d(TAG, "terminating connection");
                listener.terminateConnection(handle);
            }
        }
        if (serverLocal != null)
        {
            try
            {
                serverLocal.close();
            }
            catch (Exception e)
            {
                // A DeadObjectException means the Bluetooth system process is already gone, so it
                // is ignored. Every other exception is thrown again.
                if (!(e instanceof DeadObjectException))
                {
                    throw e;
                }
            }
        }
    }

    /**
     * BluetoothGattServerCallback method override.
     */
    @Override
    public void onServiceAdded(int status, BluetoothGattService service)
    {
        // The status is only logged. The device information characteristics of the added service
        // are filled in whatever the status is.
        Log.d(TAG, String.format("onServiceAdded status=%d, service=%s", status, service.getUuid()));
        DeviceInformation informationClone;
        synchronized (this.synchronizingObject)
        {
            informationClone = this.deviceInformation;
        }
        this.updateDeviceInformationCharacteristics(service, informationClone);
    }

    /**
     * BluetoothGattServerCallback method override.
     */
    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState)
    {
        Log.d(TAG, String.format("onConnectionStateChange addr=%s, status=%d, newState=%d", device.getAddress(), status, newState));
        BluetoothServer.Listener listener;
        BluetoothDevice device2;
        Object handle;
        synchronized (this.synchronizingObject)
        {
            listener = this.listener;
            device2 = this.currentDevice;
            handle = this.handle;
        }
        if (!this.verifyListener(listener))
        {
            return;
        }
        // Only the disconnected state is handled. The listener is told about it, and if a device
        // was registered, disconnect is called with the current handle to clear the registration
        // and end the listener connection.
        if (newState == BluetoothGatt.STATE_DISCONNECTED)
        {
            Log.d(TAG, "disconnected");
            if (listener != null)
            {
                listener.onDeviceDisconnected();
            }
            if (device2 != null)
            {
                this.disconnect(handle);
            }
        }
    }

    /**
     * BluetoothGattServerCallback method override.
     */
    @Override
    public void onDescriptorWriteRequest(
        BluetoothDevice device,
        int requestId,
        BluetoothGattDescriptor descriptor,
        boolean preparedWrite,
        boolean responseNeeded,
        int offset,
        byte[] value)
    {
        Log.d(TAG, String.format("onDescriptorWriteRequest addr=%s, uuid=%s", device.getAddress(), descriptor.getUuid()));
        BluetoothServer.Listener listener;
        BluetoothGattServer serverLocal;
        BluetoothDevice device2;
        synchronized (this.synchronizingObject)
        {
            listener = this.listener;
            serverLocal = this.server;
            device2 = this.currentDevice;
        }
        if (!this.verifyListener(listener))
        {
            return;
        }
        // verifyDevice rejects a central other than the registered one. When nothing is
        // registered, it also rejects centrals while the stored information reports in use.
        if (!this.verifyDevice(device2, device))
        {
            return;
        }

        if (!BluetoothLeNetworkLayer.CONFIG_UUID.equals(descriptor.getUuid()) || 
            !BluetoothLeNetworkLayer.READ_UUID.equals(descriptor.getCharacteristic().getUuid()))
        {
            Log.d(TAG, "wrong descriptor");
            this.cancelConnection(device, "wrong characteristic");
        }
        // Each check that fails below cancels through cancelConnection. That either terminates the
        // registered device's listener connection or cancels the BLE link of an unregistered
        // device.
        if (preparedWrite)
        {
            this.cancelConnection(device, "wrong write type");
            return;
        }
        if (offset != 0)
        {
            this.cancelConnection(device, "wrong offset");
            return;
        }
        // A client characteristic configuration value is two bytes long, and only the
        // enable-notification pair is accepted.
        if (value == null || value.length != 2)
        {
            this.cancelConnection(device, "wrong value size: " + (value != null ? value.length : 0));
            return;
        }
        if (!Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, value))
        {
            this.cancelConnection(device, "wrong value");
            return;
        }
        if (responseNeeded)
        {
            // When the write asks for a response, the accepted enable value is echoed back with
            // success.
            serverLocal.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
    }

    /**
     * BluetoothGattServerCallback method override.
     */
    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic)
    {
        Log.d(TAG, String.format("onCharacteristicReadRequest addr=%s, uuid=%s, offset=%d", device.getAddress(), characteristic.getUuid(), offset));
        BluetoothServer.Listener listener;
        BluetoothGattServer serverLocal;
        BluetoothDevice device2;
        synchronized (this.synchronizingObject)
        {
            listener = this.listener;
            serverLocal = this.server;
            device2 = this.currentDevice;
        }
        if (!this.verifyListener(listener))
        {
            return;
        }
        // Reading any characteristic outside this service's read set counts as a protocol
        // violation and cancels the connection.
        if (!BluetoothLeNetworkLayer.READ_MTU_UUID.equals(characteristic.getUuid()) &&
            !BluetoothLeNetworkLayer.READ_UUID.equals(characteristic.getUuid()) &&
            !BluetoothLeNetworkLayer.NAME_UUID.equals(characteristic.getUuid()) &&
            !Arrays.asList(BluetoothLeNetworkLayer.DEVICE_INFORMATION_UUIDS).contains(characteristic.getUuid()))
        {
            this.cancelConnection(device, "wrong characteristic");
            return;
        }
        // The MTU and packet characteristics are tied to the registered device. The name and
        // device information stay readable by any central, even while another one is registered.
        if (BluetoothLeNetworkLayer.READ_MTU_UUID.equals(characteristic.getUuid()) ||
            BluetoothLeNetworkLayer.READ_UUID.equals(characteristic.getUuid()))
        {
            if (!this.verifyDevice(device2, device))
            {
                return;
            }
        }

        byte[] characteristicValue = characteristic.getValue();
        int length = characteristicValue != null ? characteristicValue.length : 0;
        // Long reads are served by returning the value from the offset onward. For a 20-byte
        // value, offset 18 returns 2 bytes, while offset 20 or more returns null.
        serverLocal.sendResponse(
            device,
            requestId,
            BluetoothGatt.GATT_SUCCESS,
            offset,
            offset < length && characteristicValue != null ? Arrays.copyOfRange(characteristicValue, offset, length) : null);
    }

    /**
     * BluetoothGattServerCallback method override.
     */
    @Override
    public void onCharacteristicWriteRequest(
        BluetoothDevice device,
        int requestId,
        BluetoothGattCharacteristic characteristic,
        boolean preparedWrite, boolean responseNeeded,
        int offset, byte[] value)
    {
        Log.d(
            TAG,
            String.format("onCharacteristicWriteRequest prepared=%s resp=%s addr=%s uuid=%s",
            Boolean.toString(preparedWrite),
            Boolean.toString(responseNeeded),
            device.getAddress(),
            characteristic.getUuid()));
        BluetoothServer.Listener listener;
        BluetoothGattServer serverLocal;
        BluetoothDevice device2;
        Object handle;
        synchronized (this.synchronizingObject)
        {
            listener = this.listener;
            serverLocal = this.server;
            device2 = this.currentDevice;
            handle = this.handle;
        }
        if (!this.verifyListener(listener))
        {
            return;
        }
        if (!this.verifyDevice(device2, device))
        {
            return;
        }
        if (!BluetoothLeNetworkLayer.WRITE_MTU_UUID.equals(characteristic.getUuid()) &&
            !BluetoothLeNetworkLayer.WRITE_UUID.equals(characteristic.getUuid()))
        {
            this.cancelConnection(device, "wrong characteristic");
            return;
        }
        if (BluetoothLeNetworkLayer.WRITE_MTU_UUID.equals(characteristic.getUuid()))
        {
            // Registration must be a single write with response at offset 0, carrying exactly two
            // bytes.
            if (preparedWrite || !responseNeeded)
            {
                this.cancelConnection(device, "wrong write type");
                return;
            }
            if (offset != 0)
            {
                this.cancelConnection(device, "wrong offset");
                return;
            }
            if (value == null || value.length != 2)
            {
                this.cancelConnection(device, "wrong value size: " + (value != null ? value.length : 0));
                return;
            }

            // Get MTU (little-endian); must be at most 100 and 4 more than a multiple of 16.
            int mtu = ((value[1] & 0xff) << 8) | (value[0] & 0xff);
            if (mtu > 100 ||
                ((mtu - 4) % 16) != 0)
            {
                this.cancelConnection(device, "wrong value: " + mtu);
                return;
            }

            // Register client.
            if (device2 != null)
            {
                // Terminate an existing connection.
                Log.d(TAG, "resetting connection");
                // verifyDevice has already passed, so a non-null registered device here is the
                // same central registering again. Its old listener connection is ended before a
                // new one is created.
                listener.terminateConnection(handle);
            }

            Log.d(TAG, "establishing connection");
            // The listener is called outside the lock. Its handle and the device are stored
            // afterwards, and only a clone marked in use is published, so the stored information
            // keeps its own flag.
            Object localHandle = listener.establishConnection(mtu);
            DeviceInformation informationClone;
            synchronized (this.synchronizingObject)
            {
                this.handle = localHandle;
                this.currentDevice = device;
                informationClone = this.deviceInformation.clone();
                informationClone.setInUse(true);
            }
            updateDeviceInformationCharacteristics(serverLocal, informationClone);
            // The response echoes the two MTU bytes, which tells the central that registration
            // succeeded.
            serverLocal.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value);
        }
        else if (BluetoothLeNetworkLayer.WRITE_UUID.equals(characteristic.getUuid()))
        {
            // Packets are accepted only after an MTU registration has set a current device.
            if (device2 == null)
            {
                this.cancelConnection(device, "writing packet without connection");
                return;
            }
            if (preparedWrite || responseNeeded)
            {
                this.cancelConnection(device, "wrong write type");
                return;
            }
            if (offset != 0)
            {
                this.cancelConnection(device, "wrong offset");
                return;
            }

            // Process packet.
            Log.d(TAG, "processing packet");
            // The packet bytes are passed on without a length check, together with the handle
            // captured at the start of this callback.
            listener.processIncomingPacketForConnection(handle, value);
        }
    }

    /**
     * BluetoothServer method override.
     */
    @Override
    public void processOutgoingPacketForConnection(Object localHandle, byte[] packet)
    {
        Log.d(TAG, "processOutgoingPacketForConnection");
        BluetoothServer.Listener listener;
        BluetoothGattServer serverLocal;
        BluetoothDevice device;
        Object handle;
        synchronized (this.synchronizingObject)
        {
            listener = this.listener;
            serverLocal = this.server;
            device = this.currentDevice;
            handle = this.handle;
        }
        if (!this.verifyListener(listener))
        {
            return;
        }
        if (device == null)
        {
            Log.d(TAG, "no device");
            return;
        }
        // Compared by identity, so packets sent for a handle replaced by re-registration or
        // cleared by disconnect are dropped.
        if (handle != localHandle)
        {
            Log.d(TAG, "wrong handle");
            return;
        }
        BluetoothGattCharacteristic characteristic = serverLocal.getService(BluetoothLeNetworkLayer.SERVICE_UUID)
            .getCharacteristic(BluetoothLeNetworkLayer.READ_UUID);
        // The packet becomes the read characteristic's value. Passing false sends a notification
        // rather than an indication, so no confirmation is awaited.
        characteristic.setValue(packet);
        serverLocal.notifyCharacteristicChanged(device, characteristic, false);
    }

    /**
     * A null listener means close() has already run, and callers then do nothing further.
     */
    private boolean verifyListener(BluetoothServer.Listener listener)
    {
        if (listener == null)
        {
            Log.d(TAG, "closed");
            return false;
        }
        return true;
    }

    /**
     * The first argument is the registered device and the second is the requester. The result is
     * false once the server is closed, and every rejection cancels the requester's BLE link.
     */
    private boolean verifyDevice(BluetoothDevice device, BluetoothDevice device2)
    {
        BluetoothGattServer serverLocal;
        DeviceInformation informationClone;
        synchronized (this.synchronizingObject)
        {
            serverLocal = this.server;
            informationClone = this.deviceInformation;
        }
        if (serverLocal == null)
        {
            return false;
        }
        if (device != null && !device.equals(device2))
        {
            Log.d(TAG, "wrong device");
            serverLocal.cancelConnection(device2);
            return false;
        }
        // With no registration of its own, this server still refuses centrals whenever the stored
        // information says the device is in use by another network layer.
        if (device == null && informationClone.inuse())
        {
            Log.d(TAG, "device in use by another network layer");
            serverLocal.cancelConnection(device2);
            return false;
        }
        return true;
    }

    /**
     * The first argument is the offending central and the text is only logged. A registered device
     * has its listener connection terminated, while any other device has its BLE link cancelled.
     */
    private void cancelConnection(BluetoothDevice device2, String string)
    {
        BluetoothServer.Listener listener;
        BluetoothDevice device;
        BluetoothGattServer serverLocal;
        Object handle;
        synchronized (this.synchronizingObject)
        {
            listener = this.listener;
            device = this.currentDevice;
            serverLocal = this.server;
            handle = this.handle;
        }
        if (!this.verifyListener(listener))
        {
            return;
        }
        Log.d(TAG, string);
        // equals returns false when nothing is registered, so an unregistered central always goes
        // to the BLE cancellation branch.
        if (device2.equals(device))
        {
            Log.d(TAG, "terminating connection");
            listener.terminateConnection(handle);
        }
        else
        {
            Log.d(TAG, "cancelling BLE connection");
            serverLocal.cancelConnection(device2);
        }
    }
}
