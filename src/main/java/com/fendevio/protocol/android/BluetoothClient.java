/*
 * Client contract that sends outgoing packets on opaque connection objects, which its listener
 * establishes, feeds, terminates or fails.
 */
package com.fendevio.protocol.android;

import com.fendevio.protocol.PairingUrl;

public interface BluetoothClient {
	public static interface Listener {
		Object establishConnection(int attempt);

		void processIncomingPacketForConnection(Object connection, byte[] data);

		void terminateConnection(Object connection);

		void failConnection(PairingUrl url, int status);
	}

	void close();

	void processOutgoingPacketForConnection(Object connection, byte[] data);
}
