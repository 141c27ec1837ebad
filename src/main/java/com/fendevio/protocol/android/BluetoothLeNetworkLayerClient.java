/*
 * Connects to a Bluetooth LE peripheral over GATT and runs a fixed handshake as a chain of
 * callbacks. Each step starts the next from the callback of the one before: discover services,
 * read and check the name, read the device-information sections in order, check whether the device
 * is in use, read the max MTU, request an MTU, write the chosen packet size, then enable
 * notifications. It then hands the packet size to the listener's establishConnection and keeps the
 * returned handle. From then on, notifications are passed to the listener and outgoing payloads
 * are written to the peripheral. Listener, gatt, handle and packetSize are shared across threads
 * under one lock. Each callback copies them first and stops once close has cleared the listener.
 * Every failed status or check reports failConnection and closes.
 */
package com.fendevio.protocol.android;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.PairingUrl;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class BluetoothLeNetworkLayerClient extends BluetoothGattCallback implements BluetoothClient {

    private static final String TAG = BluetoothLeNetworkLayerClient.class.getSimpleName();

    /**
     * Guards listener, gatt, handle and packetSize, which GATT callbacks, close and
     * processOutgoingPacketForConnection touch from different threads; it is held only to copy or
     * swap those fields, never across a listener call or a GATT call.
     */
    private final Object synchronizationObject = new Object();
    private final PairingUrl url;
    private BluetoothClient.Listener listener;
    private BluetoothGatt gatt;
    private DeviceInformation deviceInformation;
    /**
     * Null until onDescriptorWrite stores the result of establishConnection; it decides whether a
     * disconnect is reported as a failed connection or a terminated one, and gates packet
     * forwarding in both directions.
     */
    private Object handle;
    /**
     * Chosen from the peripheral's max MTU and capped at 100; the ATT MTU requested is this plus
     * 10, and this number itself is written back to the peripheral.
     */
    private int packetSize;

    public BluetoothLeNetworkLayerClient(Context context, BluetoothDevice device, Listener listener) {
        // The identifier is the last 10 characters of the device name, so the name must be
        // non-null and at least 10 characters long or this line throws; the name characteristic
        // read later must match it byte for byte.
        url = new PairingUrl(device.getName().substring(device.getName().length() - 10));
        this.listener = listener;
        // Device-information sections of 20 bytes each are copied into this 100-byte buffer at
        // offset index + section * 20.
        deviceInformation = new DeviceInformation(new byte[100], 0, 100);
        gatt = device.connectGatt(context, false, this);
    }

    @Override
    public void close() {
        Log.d(TAG, "close");
        BluetoothGatt d;
        // Clearing listener makes every later callback return early through verifyListener; gatt
        // is swapped out so a second close does nothing more, and it is closed outside the lock.
        synchronized (synchronizationObject) {
            handle = null;
            packetSize = 0;
            d = gatt;
            gatt = null;
            listener = null;
        }
        if (d != null) {
            d.close();
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.d(TAG, String.format("onConnectionStateChange: status=%d, newState=%d", status, newState));
        BluetoothClient.Listener l;
        Object h;
        synchronized (synchronizationObject) {
            l = listener;
            h = handle;
        }
        if (!verifyListener(l)) {
            return;
        }

        if (newState == BluetoothGatt.STATE_CONNECTED) {
            Log.d(TAG, "discovering services");
            gatt.discoverServices();
        } else {
            // Without a handle the handshake never finished, so the listener gets failConnection
            // with reason 1; with one, the established connection is terminated instead, and the
            // client closes either way.
            if (h == null) {
                Log.d(TAG, "disconnecting");
                l.failConnection(url, 1);
            } else {
                Log.d(TAG, "terminating transport layer");
                l.terminateConnection(h);
            }
            close();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.d(TAG, "onServicesDiscovered");
        BluetoothClient.Listener l;
        synchronized (synchronizationObject) {
            l = listener;
        }
        if (!verifyListener(l)) {
            return;
        }

        if (!verifyStatus(status, l)) {
            return;
        }

        BluetoothGattService service = gatt.getService(BluetoothLeNetworkLayer.SERVICE_UUID);
        if (!verifyInterface(service, "service", l)) {
            return;
        }

        BluetoothGattCharacteristic nc = service.getCharacteristic(BluetoothLeNetworkLayer.NAME_UUID);
        if (!verifyInterface(nc, "name", l)) {
            return;
        }

        Log.d(TAG, "reading name");
        gatt.readCharacteristic(nc);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.d(TAG, "onCharacteristicRead: " + characteristic.getUuid().toString());
        BluetoothClient.Listener l;
        synchronized (synchronizationObject) {
            l = listener;
        }
        if (!verifyListener(l)) {
            return;
        }

        if (!verifyStatus(status, l)) {
            return;
        }

        if (BluetoothLeNetworkLayer.NAME_UUID.equals(characteristic.getUuid())) {
            byte[] value;

            try {
                // Every Java platform must support UTF-8, so the catch only wraps the checked
                // exception; any difference in length or byte from the read value fails with
                // reason 4.
                value = url.identifier().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }

            if (!Arrays.equals(value, characteristic.getValue())) {
                failInterface("wrong name found", l);
                return;
            }

            BluetoothGattCharacteristic di = gatt.getService(BluetoothLeNetworkLayer.SERVICE_UUID).getCharacteristic(BluetoothLeNetworkLayer.DEVICE_INFORMATION_UUIDS[0]);
            if (!verifyInterface(di, "dev info section 0", l)) {
                return;
            }

            Log.d(TAG, "reading dev info section 0");
            gatt.readCharacteristic(di);
        } else if (BluetoothLeNetworkLayer.READ_MTU_UUID.equals(characteristic.getUuid())) {
            if (!verifyInterface(characteristic.getValue(), "max mtu value", l)) {
                return;
            }

            int mtu = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            // Worked values: 52 gives 48 % 16 == 0 and is accepted; 23 gives 19 and is rejected;
            // 148 is accepted, capped to 100 by min, and leads to requestMtu(110).
            if ((mtu - 4) % 16 != 0) {
                failInterface("invalid mtu found: " + mtu, l);
                return;
            }

            int ppsize = Math.min(mtu, 100);
            synchronized (synchronizationObject) {
                packetSize = ppsize;
            }

            Log.d(TAG, "requesting mtu");
            // The negotiated value comes back in onMtuChanged, which checks it against packetSize.
            gatt.requestMtu(ppsize + 10);
        } else {
            // The UUID's position in DEVICE_INFORMATION_UUIDS is the section number;
            // characteristics not in the array give -1 and are ignored without error.
            int index = Arrays.asList(BluetoothLeNetworkLayer.DEVICE_INFORMATION_UUIDS).indexOf(characteristic.getUuid());
            if (index >= 0) {
                if (!verifyInterface(characteristic.getValue(), "dev info " + index, l)) {
                    return;
                }

                // Exactly 20 bytes per section keeps the sections side by side; for example,
                // section 2 fills bytes 40 to 59 past deviceInformation.index.
                if (characteristic.getValue().length != 20) {
                    failInterface("invalid dev info section found: " + characteristic.getValue().length, l);
                    return;
                }

                System.arraycopy(characteristic.getValue(), 0, deviceInformation.buffer, deviceInformation.index + index * 20, 20);

                // Sections are read strictly in array order, each read started only after the
                // previous one has been copied.
                if (index + 1 < BluetoothLeNetworkLayer.DEVICE_INFORMATION_UUIDS.length) {
                    BluetoothGattCharacteristic nd = gatt.getService(BluetoothLeNetworkLayer.SERVICE_UUID).getCharacteristic(BluetoothLeNetworkLayer.DEVICE_INFORMATION_UUIDS[index + 1]);
                    if (!verifyInterface(nd, "dev info section " + (index + 1), l)) {
                        return;
                    }

                    Log.d(TAG, "reading dev info section " + (index + 1));
                    gatt.readCharacteristic(nd);
                } else {
                    // In-use is checked only after every section has been copied, and reports
                    // reason 2 rather than the usual 4.
                    if (deviceInformation.inuse()) {
                        failInterface("already in use", l, 2);
                        return;
                    }

                    BluetoothGattCharacteristic mtu = gatt.getService(BluetoothLeNetworkLayer.SERVICE_UUID).getCharacteristic(BluetoothLeNetworkLayer.READ_MTU_UUID);
                    if (!verifyInterface(mtu, "max mtu", l)) {
                        return;
                    }

                    Log.d(TAG, "reading max mtu");
                    gatt.readCharacteristic(mtu);
                }
            }
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        Log.d(TAG, "onMtuChanged: " + mtu);
        BluetoothClient.Listener l;
        int ps;
        synchronized (synchronizationObject) {
            l = listener;
            ps = packetSize;
        }
        if (!verifyListener(l)) {
            return;
        }

        if (!verifyStatus(status, l)) {
            return;
        }

        // The MTU granted can differ from the one requested and must leave room for the packet
        // size plus 10; for example, a packet size of 100 needs at least 110.
        if (mtu < ps + 10) {
            failInterface("mtu change too small: " + mtu, l);
            return;
        }

        BluetoothGattCharacteristic mtuc = gatt.getService(BluetoothLeNetworkLayer.SERVICE_UUID).getCharacteristic(BluetoothLeNetworkLayer.WRITE_MTU_UUID);
        if (!verifyInterface(mtuc, "writable mtu", l)) {
            return;
        }

        // Tells the peripheral the packet size as an unsigned 16-bit value at offset 0; completion
        // arrives in onCharacteristicWrite.
        mtuc.setValue(ps, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        Log.d(TAG, "writing mtu");
        gatt.writeCharacteristic(mtuc);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.d(TAG, "onCharacteristicWrite: " + characteristic.getUuid().toString());
        BluetoothClient.Listener l;
        synchronized (synchronizationObject) {
            l = listener;
        }
        if (!verifyListener(l)) {
            return;
        }

        // Outgoing packet writes from processOutgoingPacketForConnection also complete here and
        // are ignored, status included, so only the MTU write moves the handshake on.
        if (!BluetoothLeNetworkLayer.WRITE_MTU_UUID.equals(characteristic.getUuid())) {
            return;
        }

        if (!verifyStatus(status, l)) {
            return;
        }

        characteristic = gatt.getService(BluetoothLeNetworkLayer.SERVICE_UUID).getCharacteristic(BluetoothLeNetworkLayer.READ_UUID);
        if (!verifyInterface(characteristic, "readable packet", l)) {
            return;
        }

        // Notifications need both the local enable and the configuration descriptor write; the
        // latter completes in onDescriptorWrite, the last handshake step.
        gatt.setCharacteristicNotification(characteristic, true);

        BluetoothGattDescriptor d = characteristic.getDescriptor(BluetoothLeNetworkLayer.CONFIG_UUID);
        if (!verifyInterface(d, "read registration", l)) {
            return;
        }

        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        Log.d(TAG, "registering for notifications");
        gatt.writeDescriptor(d);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.d(TAG, "onDescriptorWrite: " + descriptor.getUuid());
        BluetoothClient.Listener l;
        int ps;
        synchronized (synchronizationObject) {
            l = listener;
            ps = packetSize;
        }
        if (!verifyListener(l)) {
            return;
        }

        if (!verifyStatus(status, l)) {
            return;
        }

        // establishConnection runs outside the lock, so close can happen meanwhile; checking the
        // listener again keeps a handle out of a closed client, and such a handle is terminated at
        // once.
        Object h = l.establishConnection(ps);
        boolean closed;
        synchronized (synchronizationObject) {
            closed = listener == null;
            if (!closed) {
                handle = h;
            }
        }
        if (closed) {
            l.terminateConnection(h);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "onCharacteristicChanged: " + characteristic.getUuid().toString());
        BluetoothClient.Listener l;
        Object h;
        synchronized (synchronizationObject) {
            l = listener;
            h = handle;
        }
        if (!verifyListener(l)) {
            return;
        }

        if (!BluetoothLeNetworkLayer.READ_UUID.equals(characteristic.getUuid())) {
            Log.d(TAG, "unrecognized characteristic");
            return;
        }

        // Notifications that arrive before the handshake has stored a handle are dropped.
        if (h == null) {
            Log.d(TAG, "no transport layer");
            return;
        }

        l.processIncomingPacketForConnection(h, characteristic.getValue());
    }

    @Override
    public void processOutgoingPacketForConnection(Object opaque, byte[] payload) {
        Log.d(TAG, "processOutgoingPacketForConnection");
        BluetoothClient.Listener l;
        Object h;
        BluetoothGatt d;
        synchronized (synchronizationObject) {
            l = listener;
            h = handle;
            d = gatt;
        }
        if (!verifyListener(l)) {
            return;
        }

        // Identity comparison: only the handle this client stored is accepted, so payloads for any
        // other connection are dropped silently.
        if (h == null || h != opaque) {
            Log.d(TAG, "wrong transport layer");
            return;
        }

        // close clears handle and gatt together under the lock, so a non-null handle in the
        // snapshot implies d is non-null; a missing write characteristic terminates the connection
        // but does not close the client.
        BluetoothGattCharacteristic gc = d.getService(BluetoothLeNetworkLayer.SERVICE_UUID).getCharacteristic(BluetoothLeNetworkLayer.WRITE_UUID);
        if (gc == null) {
            Log.d(TAG, "writable packet not found");
            l.terminateConnection(opaque);
            return;
        }

        gc.setValue(payload);
        Log.d(TAG, "writing packet");
        d.writeCharacteristic(gc);
    }

    private boolean verifyListener(BluetoothClient.Listener l) {
        if (l == null) {
            Log.d(TAG, "closed");
            return false;
        }
        return true;
    }

    private boolean verifyStatus(int status, BluetoothClient.Listener l) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, "error status: " + status);

            // Status 143 or 257 maps to reason 1 and any other non-success status to reason 4;
            // either way the client closes.
            int reason = (status == 143 || status == 257) ? 1 : 4;

            l.failConnection(url, reason);
            close();
            return false;
        }
        return true;
    }

    /**
     * A missing service, characteristic, descriptor or value fails with reason 4 and closes the
     * client.
     */
    private boolean verifyInterface(Object o, String field, BluetoothClient.Listener l) {
        if (o == null) {
            failInterface(field + " not found", l, 4);
            return false;
        }
        return true;
    }

    private void failInterface(String msg, BluetoothClient.Listener l) {
        failInterface(msg, l, 4);
    }

    private void failInterface(String msg, BluetoothClient.Listener l, int reason) {
        Log.d(TAG, msg);
        l.failConnection(url, reason);
        close();
    }
}
