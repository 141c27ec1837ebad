/*
 * Bluetooth Low Energy variant of BluetoothNetworkLayerBase. The constructor gives the base the
 * transport and session layer factories together with its own ClassFactory, which builds the LE
 * advertiser, client, discoverer and server classes. The class also defines public UUID and size
 * constants and names the layer "BluetoothLowEnergy-Android".
 */
package com.fendevio.protocol.android;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.PairingUrl;
import com.fendevio.protocol.SessionLayer;
import com.fendevio.protocol.TransportLayer;

import java.util.UUID;

public class BluetoothLeNetworkLayer extends BluetoothNetworkLayerBase {
    /**
     * Class to provide instances of the classes in BluetoothLeNetworkLayer.
     */
    public static class ClassFactory implements BluetoothNetworkLayerBase.ClassFactory {
        /**
         * Each factory method only constructs the matching LE class; createAdvertiser does not
         * pass deviceInformation on, while createServer does.
         */
        @Override
        public BluetoothAdvertiser createAdvertiser(Context context, DeviceInformation deviceInformation, BluetoothAdvertiser.Listener advertiserListener) {
            return new BluetoothLeNetworkLayerAdvertiser(context, advertiserListener);
        }

        @Override
        public BluetoothClient createClient(Context context, BluetoothDevice device, BluetoothClient.Listener clientListener) {
            return new BluetoothLeNetworkLayerClient(context, device, clientListener);
        }

        @Override
        public BluetoothDiscoverer createDiscoverer(Context context, PairingUrl connectionDetails, BluetoothDiscoverer.Listener discovererListener) {
            return new BluetoothLeNetworkLayerDiscoverer(context, connectionDetails, discovererListener);
        }

        @Override
        public BluetoothServer createServer(Context context, DeviceInformation deviceInformation, BluetoothServer.Listener serverListener) {
            return new BluetoothLeNetworkLayerServer(context, deviceInformation, serverListener);
        }
    }

    /**
     * These identifiers are parsed once in the static initializer and are public so that the LE
     * classes and callers can refer to the same values.
     */
    public final static UUID SERVICE_UUID = UUID.fromString("50d8c1f0-9464-11e3-baa8-0800200c9a66");
    public final static UUID READ_UUID = UUID.fromString("fffb4000-ead0-11e3-ac10-0800200c9a66");
    public static UUID CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"); // Client characteristic configuration descriptor.
    public final static UUID WRITE_UUID = UUID.fromString("08c05bb0-ead3-11e3-ac10-0800200c9a66");
    public final static UUID READ_MTU_UUID = UUID.fromString("0e4abb90-ead1-11e3-ac10-0800200c9a66");
    public final static UUID WRITE_MTU_UUID = UUID.fromString("38c18d40-ead1-11e3-ac10-0800200c9a66");
    public final static UUID[] DEVICE_INFORMATION_UUIDS = new UUID[]{
        UUID.fromString("d246cbbd-cd4c-4652-8bfc-98080136987f"),
        UUID.fromString("a9151df3-fbbb-4149-a211-8a42c1beca81"),
        UUID.fromString("eb407542-109b-44b8-a48b-78f5334c3dd1"),
        UUID.fromString("74b09aa8-a0e9-44ec-8378-5384bda01d87"),
        UUID.fromString("d169df95-b40d-4e35-beae-b52581d47394"),
    };
    public final static UUID NAME_UUID = UUID.fromString("80bed780-c590-11e3-9c1a-0800200c9a66");

    public final static int MTU_HEADER_SPACE = 10;
    public final static int MAX_PACKET_SIZE = 100;

    /**
     * Fresh factory instances are created for each layer, so no factory state is shared between
     * layers.
     */
    public BluetoothLeNetworkLayer(Context context) {
        super(context, new TransportLayer.ClassFactory(), new SessionLayer.ClassFactory(), new ClassFactory());
        this.setName("BluetoothLowEnergy-Android");
    }
}
