/*
 * A do-nothing base for MultiNetworkLayer.EventListener. It inherits the per-layer callbacks from
 * NetworkLayer.EventAdapter and gives the four multi-layer callbacks empty bodies, so a subclass
 * overrides only the events it needs.
 */
package com.fendevio.protocol.android;

import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.NetworkLayer;
import com.fendevio.protocol.SessionLayer;

public class SimpleMultiNetworkEventListener extends NetworkLayer.EventAdapter implements MultiNetworkLayer.EventListener {
    @Override
    public void multiNetworkLayerDidStartAdvertising(MultiNetworkLayer multiNetworkLayer, DeviceInformation deviceInfo) {
    }

    @Override
    public void multiNetworkLayerDidStopAdvertising(MultiNetworkLayer multiNetworkLayer) {
    }

    @Override
    public void multiNetworkLayerDidEstablishConnection(MultiNetworkLayer multiNetworkLayer, SessionLayer sessionLayer) {
    }

    @Override
    public void multiNetworkLayerDidAbolishConnection(MultiNetworkLayer multiNetworkLayer, SessionLayer sessionLayer) {
    }
}
