package com.fendevio.protocol.android;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.PairingUrl;
import com.fendevio.protocol.SessionLayer;
import com.fendevio.protocol.TransportLayer;

import java.util.UUID;

/**
 * Network layer for classic Bluetooth devices.
 **/
public class BluetoothNetworkLayer extends BluetoothNetworkLayerBase
{
    /**
     * Log tag.
     */
    public static final String TAG = BluetoothNetworkLayer.class.getSimpleName();

    /**
     * Service UUID used for Bluetooth classic.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("e18fc7ab-1d6a-48ad-93cc-569bff1aa4fc");

    /**
     * Service UUID used on Android 6.
     */
    public static final UUID SERVICE_UUID_ANDROID6 = UUID.fromString("fca41aff-9b56-cc93-ad48-6a1dabc78fe1");

    /**
     * UUID for standard Bluetooth serial profile.
     */
    public static final UUID SERIAL_SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Bluetooth service UUID used for advertising.
     */
    public static final UUID ADVERTISEMENT_SERVICE_UUID = UUID.fromString("dee56440-9440-11e3-baa8-0800200c9a66");

    /**
     * Ordered service UUIDs.
     */
    public static final UUID[] ORDERED_SERVICE_UUIDS =
    {
        BluetoothNetworkLayer.SERVICE_UUID,
        BluetoothNetworkLayer.SERVICE_UUID_ANDROID6,
        BluetoothNetworkLayer.SERIAL_SERVICE_UUID,
        BluetoothNetworkLayer.ADVERTISEMENT_SERVICE_UUID,
    };

    /**
     * Constructs using an Android Context, allowing us to get services.
     */
    public BluetoothNetworkLayer(Context context)
    {
        // Uses the default transport and session layer factories.
        this(context, new TransportLayer.ClassFactory(), new SessionLayer.ClassFactory());
    }

    /**
     * Constructs using an Android Context, allowing us to get services.
     */
    public BluetoothNetworkLayer(
        Context context,
        TransportLayer.ClassFactory transportLayerClassFactory,
        SessionLayer.ClassFactory sessionLayerClassFactory)
    {
        // Passing this layer's own ClassFactory makes the base create the classic Bluetooth
        // advertiser, discoverer, client and server.
        super(
            context,
            transportLayerClassFactory,
            sessionLayerClassFactory,
            new BluetoothNetworkLayer.ClassFactory());
        // This name identifies the layer as the classic Bluetooth one on Android.
        this.setName("BluetoothClassic-Android");
    }

    /**
     * Has no effect.
     */
    public static void setDisableBluetoothOnDeadlock(boolean disableOnDeadlock)
    {
    }

    /**
     * Class factory creating the Bluetooth classic components.
     */
    public static class ClassFactory implements BluetoothNetworkLayerBase.ClassFactory
    {
        /**
         * Create Bluetooth advertiser.
         */
        @Override
        public BluetoothAdvertiser createAdvertiser(Context context, DeviceInformation deviceInformation, BluetoothAdvertiser.Listener listener)
        {
            // The advertiser and server take the default adapter from the context, while the
            // discoverer and client are built differently below.
            return new BluetoothNetworkLayerAdvertiser(BluetoothNetworkLayerBase.getDefaultAdapter(context), deviceInformation, listener);
        }

        /**
         * Create Bluetooth discoverer.
         */
        @Override
        public BluetoothDiscoverer createDiscoverer(Context context, PairingUrl pairingUrl, BluetoothDiscoverer.Listener listener)
        {
            // The discoverer receives the Context itself and the pairing URL to look for.
            return new BluetoothNetworkLayerDiscoverer(context, pairingUrl, listener);
        }

        /**
         * Create Bluetooth client.
         */
        @Override
        public BluetoothClient createClient(Context context, BluetoothDevice bluetoothDevice, BluetoothClient.Listener listener)
        {
            // Each client gets its own BluetoothPacketSocket.Factory for opening its socket.
            return new BluetoothNetworkLayerClient(bluetoothDevice, listener, new BluetoothPacketSocket.Factory());
        }

        /**
         * Create Bluetooth server.
         */
        @Override
        public BluetoothServer createServer(Context context, DeviceInformation deviceInformation, BluetoothServer.Listener listener)
        {
            // The server is built on the same default adapter as the advertiser.
            return new BluetoothNetworkLayerServer(BluetoothNetworkLayerBase.getDefaultAdapter(context), deviceInformation, listener);
        }
    }

}
