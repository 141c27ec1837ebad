/*
 * Closable discoverer contract whose listener gets a device to connect to, or a failure reason.
 */
package com.fendevio.protocol.android;

import android.bluetooth.BluetoothDevice;

import com.fendevio.protocol.PairingUrl;

public interface BluetoothDiscoverer {
	public static interface Listener {
		void connectToDevice(BluetoothDevice device);

		void failConnection(PairingUrl connectionDetails, int reason);
	}

	void close();
}
