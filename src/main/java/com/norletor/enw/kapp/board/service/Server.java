/*
 * Runs the Bluetooth server on its own thread. start interrupts any running server thread and
 * launches a new ServerProcess, which first joins the previous thread so the old networks finish
 * tearing down before new ones are built. The process builds a MultiNetworkLayer from a classic
 * Bluetooth layer and, if enabled, a BLE layer, hands it to the application layer and starts
 * advertising. It then blocks until interrupted. tearDown shuts the layer down, waits for
 * advertising to stop and stops listening. The delegate receives serverFailed when setup or
 * advertising fails, and serverFinished when a run that got past setup ends.
 */
package com.norletor.enw.kapp.board.service;

import android.util.Log;

import com.fendevio.protocol.android.BluetoothLeNetworkLayer;
import com.fendevio.protocol.android.BluetoothNetworkLayer;
import com.fendevio.protocol.android.MultiNetworkLayer;
import com.norletor.enw.kapp.board.coreInterface.ApplicationLayer;

import java.io.PrintStream;

/**
 * Name: Server.java<br>
 * Description: Server interface toward the Bluetooth networks <br>
 **/

public class Server {
    /**
     * Passed to waitUntilStopAdvertising as its wait bound during teardown.
     */
    private static final int TEAR_DOWN_WAIT = 2000;
    private static final String TAG = "KBSServer";
    ApplicationLayer applicationLayer;
    PrintStream mLogger;
    MultiNetworkLayer multiNetworkLayer;
    /**
     * Read only when a server thread builds its layers, so enableBLESupport affects the next
     * start, not a running server.
     */
    boolean mEnableBLEAdvertising = true;
    Thread serverThread;
    Delegate delegate;

    /**
     * Server control delegate
     */
    public static interface Delegate {
        /**
         * Server failed to start(unable to initialize the network or to advertise)
         */
        void serverFailed();
        /**
         * Server ran(started) and terminated
         */
        void serverFinished();
    }

    /**
     * Server constructor
     * @param layer link to upper layer
     * @param logger trace file
     * @param delegate controller callback
     */
    public Server(ApplicationLayer layer, PrintStream logger, Delegate delegate) {
        applicationLayer = layer;
        mLogger = logger;
        this.delegate = delegate;
    }

    /**
     * The server thread: initialize the network and start advertising
     */
    private class ServerProcess implements Runnable {
        /**
         * The thread this one replaced; joined before any setup.
         */
        private final Thread previousThread;

        ServerProcess(Thread previousThread) {
            this.previousThread = previousThread;
        }

        @Override
        public void run() {
            if (previousThread != null) {
                try {
                    previousThread.join();
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag and exits with no setup and no delegate call, so a
                    // start stopped while still joining does nothing.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            boolean shutdown = true;
            boolean activeNetwork = false;

            // When this returns false no layer is built, shutdown stays true, and the run ends
            // with tearDown and serverFailed.
            if (BluetoothNetworkLayer.networkLayerShouldPerformStaticInitialization(
                    applicationLayer.getContext(), mLogger)) {
                activeNetwork = true;
                multiNetworkLayer = new MultiNetworkLayer();
                multiNetworkLayer.addNetworkLayer(
                        new BluetoothNetworkLayer(applicationLayer.getContext()));
                if (mEnableBLEAdvertising) {
                    Log.d(TAG, "Enable BLE support");
                    multiNetworkLayer.addNetworkLayer(
                            new BluetoothLeNetworkLayer(applicationLayer.getContext()));
                } else {
                    Log.d(TAG, "Disable BLE support");
                }
                applicationLayer.listenTo(multiNetworkLayer);
                shutdown = false;
            }
            if (activeNetwork) {
                // Advertising failure turns a built network into a failed start, which is then
                // torn down.
                if (!startAdvertising()) {
                    shutdown = true;
                }
            }
            if (shutdown) {
                tearDown();
                notifyServerFailed();
                return;
            }

            // Blocks until stop() interrupts this thread, and the finally block then tears down
            // and reports serverFinished.
            try {
                synchronized (this) {
                    wait();
                }
            } catch (InterruptedException e) {
                mLogger.append("Complete");
            } finally {
                tearDown();
                if (delegate != null) {
                    delegate.serverFinished();
                }
            }
        }
    }

    private boolean startAdvertising() {
        if (multiNetworkLayer == null) {
            return false;
        }
        // On refusal the layer is shut down here with false, and the caller's tearDown then shuts
        // it down again with true and detaches it.
        if (!multiNetworkLayer.networkLayerShouldAdvertiseDeviceInformation(
                applicationLayer.getDeviceInformation())) {
            multiNetworkLayer.networkLayerShouldShutdown(false);
            return false;
        }
        return true;
    }

    /**
     * Start server control thread
     */
    public void start() {
        // Saved before stop() clears the field, so the new thread can join the old one.
        final Thread previousThread = serverThread;
        stop();

        serverThread = new Thread(new ServerProcess(previousThread), "Server Thread");
        serverThread.start();
    }

    /**
     * Stop server control thread
     */
    public void stop() {
        // Only interrupts; teardown happens on the old thread, which the next start joins.
        if (serverThread != null) {
            serverThread.interrupt();
            serverThread = null;
        }
    }

    public void enableBLESupport(boolean enable) {
        mEnableBLEAdvertising = enable;
    }

    /**
     * Order matters: shut down, wait for advertising to stop, then stop listening. Clearing the
     * field turns later calls into no-ops.
     */
    private void tearDown() {
        if (multiNetworkLayer != null) {
            multiNetworkLayer.networkLayerShouldShutdown(true);
            applicationLayer.waitUntilStopAdvertising(multiNetworkLayer, TEAR_DOWN_WAIT);
            applicationLayer.stopListeningTo(multiNetworkLayer);
            multiNetworkLayer = null;
        }
    }

    private void notifyServerFailed() {
        if(delegate != null) {
            delegate.serverFailed();
        }
    }
}
