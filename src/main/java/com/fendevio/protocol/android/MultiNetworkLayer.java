/*
 * Combines several NetworkLayer instances into one, fanning calls out to every layer and merging
 * their events. An internal listener on each layer counts the advertising layers, so listeners
 * hear one start when the first layer begins and one stop when the last one ends. It also admits
 * one session at a time, and when that session opens or closes, every other layer re-advertises
 * the stored device information with its in-use flag set or cleared. External listeners are kept
 * here and attached directly to each layer already added, and both lists are copied under
 * synchronizingObject before outside calls are made.
 */
package com.fendevio.protocol.android;

import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.NetworkLayer;
import com.fendevio.protocol.SessionLayer;
import com.fendevio.protocol.TransportLayer;

import java.util.ArrayList;
import java.util.List;

public class MultiNetworkLayer {
    /**
     * The copy stored by networkLayerShouldAdvertiseDeviceInformation. The connection handlers
     * clone it to build in-use updates, so that method must run before any connection is reported.
     */
    private DeviceInformation deviceInfo = null;
    private List<NetworkLayer> networkLayers = new ArrayList<>();
    private List<EventListener> listeners = new ArrayList<>();
    private NetworkLayerListener internalListener = new NetworkLayerListener();
    private final Object synchronizingObject = new Object();

    public void addNetworkLayer(NetworkLayer networkLayer) {
        synchronized (synchronizingObject) {
            networkLayers.add(networkLayer);
            // A layer gets only the internal listener here. External listeners added earlier are
            // not attached to it.
            networkLayer.addEventListener(internalListener, false);
        }
    }

    public void removeNetworkLayer(NetworkLayer networkLayer) {
        synchronized (synchronizingObject) {
            networkLayer.removeEventListener(internalListener, false);
            networkLayers.remove(networkLayer);
        }
    }

    public void addEventListener(EventListener listener, boolean front) {
        synchronized (synchronizingObject) {
            // front inserts at the head of this list and is passed on, so each layer orders the
            // listener the same way.
            if (front)
                listeners.add(0, listener);
            else
                listeners.add(listener);
            for (NetworkLayer nl : networkLayers) {
                nl.addEventListener(listener, front);
            }
        }
    }
    
    public void removeEventListener(EventListener listener, boolean front) {
        synchronized (synchronizingObject) {
            final int index;
            // With front the first occurrence is removed, otherwise the last, matching where
            // addEventListener places a duplicate.
            if (front) {
                index = listeners.indexOf(listener);
            }
            else {
                index = listeners.lastIndexOf(listener);
            }
            if (index >= 0)
                listeners.remove(index);
            for (NetworkLayer nl : networkLayers) {
                nl.removeEventListener(listener, front);
            }
        }
    }

    public DeviceInformation networkLayerAdvertisedDeviceInformation() {
        synchronized (synchronizingObject) {
            return deviceInfo;
        }
    }
    
    public List<TransportLayer> networkLayerGetActiveTransportLayers() {
        synchronized (synchronizingObject) {
            List<TransportLayer> l = new ArrayList<>();
            for (NetworkLayer nl : networkLayers) {
                l.addAll(nl.networkLayerGetActiveTransportLayers());
            }
            return l;
        }
    }
    
    public boolean networkLayerShouldAdvertiseDeviceInformation(DeviceInformation deviceInfo) {
        List<NetworkLayer> networkLayers;
        synchronized (synchronizingObject) {
            // A clone is kept, so later changes to the caller's object do not alter the copy used
            // for in-use updates. The layers receive the caller's object itself.
            this.deviceInfo = deviceInfo.clone();
            networkLayers = new ArrayList<>(this.networkLayers);
        }
        boolean result = false;
        for (NetworkLayer nl : networkLayers) {
            // The layer call comes before ||, so every layer is asked even after one has said yes.
            // The result is true if any layer agreed, and false when there are no layers.
            if (nl.networkLayerShouldAdvertiseDeviceInformation(deviceInfo) || result)
                result = true;
        }
        return result;
    }

    public boolean networkLayerShouldShutdown(boolean force) {
        List<NetworkLayer> networkLayers;
        synchronized (synchronizingObject) {
            networkLayers = new ArrayList<>(this.networkLayers);
        }
        boolean result = true;
        for (NetworkLayer nl : networkLayers) {
            // Every layer is asked regardless of earlier answers. The result stays true only if
            // all layers agree, and it is true when there are no layers.
            if (nl.networkLayerShouldShutdown(force) && result)
                continue;
            result = false;
        }
        return result;
    }

    public void networkLayerShouldTerminateConnectionForTransportLayer(TransportLayer transportLayer, String reason) {
        List<NetworkLayer> networkLayers;
        synchronized (synchronizingObject) {
            networkLayers = new ArrayList<>(this.networkLayers);
        }
        for (NetworkLayer nl : networkLayers) {
            nl.networkLayerShouldTerminateConnectionForTransportLayer(transportLayer, reason);
        }
    }

    public long networkLayerCurrentTimeMillis() {
        // Wall-clock time, not a monotonic clock.
        return System.currentTimeMillis();
    }

    /**
     * Because it extends NetworkLayer.EventListener, it receives both the merged events and the
     * raw events of each layer it was attached to.
     */
    public interface EventListener extends NetworkLayer.EventListener {
        void multiNetworkLayerDidStartAdvertising(MultiNetworkLayer multiNetworkLayer, DeviceInformation deviceInfo);
        void multiNetworkLayerDidStopAdvertising(MultiNetworkLayer multiNetworkLayer);
        void multiNetworkLayerDidEstablishConnection(MultiNetworkLayer multiNetworkLayer, SessionLayer sessionLayer);
        void multiNetworkLayerDidAbolishConnection(MultiNetworkLayer multiNetworkLayer, SessionLayer sessionLayer);
    }

    private class NetworkLayerListener extends NetworkLayer.EventAdapter {
        SessionLayer currentSessionLayer;
        /**
         * The number of layers currently advertising. Two layers starting and then stopping give 0
         * to 1 (start event), 1 to 2 (silent), 2 to 1 (silent), then 1 to 0 (stop event).
         */
        private int advertisingCount = 0;
        
        @Override
        public void networkLayerDidStartAdvertising(NetworkLayer networkLayer, DeviceInformation deviceInfo) {
            List<EventListener> listeners;
            synchronized (synchronizingObject) {
                ++advertisingCount;
                // Returning inside the synchronized block releases the lock. Only the change from
                // 0 to 1 notifies listeners.
                if (advertisingCount != 1)
                    return;
                listeners = new ArrayList<>(MultiNetworkLayer.this.listeners);
            }
            for (EventListener l: listeners) {
                l.multiNetworkLayerDidStartAdvertising(MultiNetworkLayer.this, deviceInfo);
            }
        }
        
        @Override
        public void networkLayerDidStopAdvertising(NetworkLayer networkLayer, Exception reason) {
            List<EventListener> listeners;
            synchronized (synchronizingObject) {
                --advertisingCount;
                if (advertisingCount != 0)
                    return;
                listeners = new ArrayList<>(MultiNetworkLayer.this.listeners);
            }
            for (EventListener l: listeners) {
                l.multiNetworkLayerDidStopAdvertising(MultiNetworkLayer.this);
            }
        }
        
        @Override
        public void networkLayerDidEstablishConnection(NetworkLayer networkLayer, SessionLayer sessionLayer) {
            final DeviceInformation deviceInfo;
            List<EventListener> listeners;
            List<NetworkLayer> networkLayers;
            synchronized (synchronizingObject) {
                // Only the first session is accepted. While one is current, connections from any
                // layer produce no event and no advertising update.
                if (currentSessionLayer != null)
                    return;
                deviceInfo = MultiNetworkLayer.this.deviceInfo;
                currentSessionLayer = sessionLayer;
                listeners = new ArrayList<>(MultiNetworkLayer.this.listeners);
                networkLayers = new ArrayList<>(MultiNetworkLayer.this.networkLayers);
            }
            final DeviceInformation updatedDeviceInfo;
            updatedDeviceInfo = deviceInfo.clone();
            updatedDeviceInfo.setInUse(true);
            for (NetworkLayer nl: networkLayers) {
                // The layer that produced the connection is skipped. The others advertise a copy
                // marked in use, and the stored deviceInfo stays unchanged.
                if (nl != networkLayer)
                    nl.networkLayerShouldUpdateAdvertisedDeviceInformation(updatedDeviceInfo);
            }
            for (EventListener l: listeners) {
                l.multiNetworkLayerDidEstablishConnection(MultiNetworkLayer.this, sessionLayer);
            }
        }
        
        @Override
        public void networkLayerDidAbolishConnection(NetworkLayer networkLayer, SessionLayer sessionLayer) {
            final DeviceInformation deviceInfo;
            List<EventListener> listeners;
            List<NetworkLayer> networkLayers;
            synchronized (synchronizingObject) {
                // Only the current session can be abolished. Any other session, including one
                // ignored on establish, is dropped without notice.
                if (currentSessionLayer != sessionLayer)
                    return;
                deviceInfo = MultiNetworkLayer.this.deviceInfo;
                currentSessionLayer = null;
                listeners = new ArrayList<>(MultiNetworkLayer.this.listeners);
                networkLayers = new ArrayList<>(MultiNetworkLayer.this.networkLayers);
            }
            final DeviceInformation updatedDeviceInfo;
            updatedDeviceInfo = deviceInfo.clone();
            // Clears in-use on a fresh copy, so the other layers advertise availability again.
            updatedDeviceInfo.setInUse(false);
            for (NetworkLayer nl: networkLayers) {
                if (nl != networkLayer)
                    nl.networkLayerShouldUpdateAdvertisedDeviceInformation(updatedDeviceInfo);
            }
            for (EventListener l: listeners) {
                l.multiNetworkLayerDidAbolishConnection(MultiNetworkLayer.this, sessionLayer);
            }
        }
    }
}
