/*
 * Stoppable advertiser contract: failures go to the listener, and reInit may restart advertising.
 */
package com.fendevio.protocol.android;

public interface BluetoothAdvertiser {
    public static interface Listener {
        void failToAdvertise();
    }
    void close();
    default void reInit() {
    	// Does nothing by default.
    }
}
