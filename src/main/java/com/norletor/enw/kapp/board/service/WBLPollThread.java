/*
 * Background thread that wakes every poll period, collects local ink from the whiteboard through
 * the protocol bridge, parses it into protocol messages and injects each one into the dispatch
 * chain. setProtocolBridge turns capture on and fetches the input source, and setInjector supplies
 * the injector. Until both are set, polls return early. setWaitOnFuture holds polling back while
 * the given future is unfinished. Interrupting the thread ends the loop.
 */
package com.norletor.enw.kapp.board.service;

import android.util.Log;

import com.fendevio.protocol.Message;
import com.norletor.enw.kapp.board.dispatch.MessageInjector;
import com.norletor.enw.whiteboardlite.IKappProtocolIntegrator;
import com.norletor.kappprotocol.core.ILocalInputSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Future;

/**
 * Name: WBLPollThread.java<br>
 * Description: Periodically polls the whiteboard for local ink and injects the resulting
 * messages into the dispatch chain<br>
 **/

public class WBLPollThread extends Thread {

    private static final String TAG = "WBLPollThread";

    /**
     * Milliseconds between polls.
     */
    private static final int DEFAULT_POLL_PERIOD_MS = 500;
    private ILocalInputSource source;
    private IKappProtocolIntegrator bridge;
    private MessageInjector injector;
    /**
     * Read at each wait, so a new value applies from the next cycle.
     */
    private int pollPeriodMS = DEFAULT_POLL_PERIOD_MS;
    private Future<Void> waitOnFuture;
    /**
     * Separate lock guarding waitOnFuture between setWaitOnFuture and the poll check.
     */
    private Object waitOnFutureSync = new Object();


    public WBLPollThread() {
        Log.d(TAG, "Retrieved local input source.");
    }

    public void setProtocolBridge(IKappProtocolIntegrator bridge) {
        this.bridge = bridge;
        // Dereferences the bridge at once, so passing null throws NullPointerException.
        bridge.getLocalInputCapturer().enableCapture(true);
        this.source = bridge.getLocalInputSource();
    }

    /**
     * Get a pending local input if we can obtain it, and inject it.
     */
    void runOnce() {
        if (source == null) {
            Log.d(TAG, "No source.  Can't check for ink.");
            return;
        }
        if (injector == null) {
            Log.d(TAG, "No injector.  Can't submit ink anyway, so just leave it.");
            return;
        }
        synchronized (waitOnFutureSync) {
            // A null or completed future lets the poll go ahead, and a completed one stays set, so
            // it has no further effect.
            if (waitOnFuture != null) {
                if (!waitOnFuture.isDone()) {
                    Log.d(TAG, "Pending task going on.  Won't query until it's done.");
                    return;
                }
            }
        }
        processAvailableInk();
    }

    @Override
    public void run() {
        try {
            while (true) {
                synchronized (this) {
                    // Waits on this object's monitor, so notify can trigger an early poll; a
                    // period of 0 makes wait block until notified.
                    wait(pollPeriodMS);
                    runOnce();
                }
            }
        } catch (InterruptedException e) {
            // interrupted: stop polling
        }
    }

    /**
     * Read all the data from the input stream.
     *
     * @param is the input stream to read
     * @return a byte array
     */
    private byte[] readAllData(InputStream is) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Reads in 2048-byte chunks until read returns -1 at end of stream, since 0 only comes
            // back for a zero-length buffer.
            byte[] buffer = new byte[2048];
            int read = -1;
            do {
                read = is.read(buffer);
                if (read > 0) {
                    baos.write(buffer, 0, read);
                }
            } while (read > 0);
            return baos.toByteArray();
        } catch (IOException e) {
            Log.w(TAG, "Unable to read data from stream: " + e);
            // Null tells processAvailableInk to skip this input and move on to the next.
            return null;
        }
    }

    private void processAvailableInk() {
        // Each poll first has the bridge convert pending strokes and generate outgoing messages,
        // then drains every input the source holds.
        bridge.getLocalInputCapturer().convertPendingInkStrokes();
        bridge.generateOutgoingMessage();
        while (source.hasMoreLocalInputs()) {
            InputStream localInput = source.getLocalInputs();
            byte buffer[] = readAllData(localInput);
            if (buffer == null) {
                Log.w(TAG, "Received ink from whiteboard, but couldn't read the data.");
                continue;
            }
            Log.d(TAG, "Received local input with " + buffer.length + " bytes.");
            ArrayList<Message> msgs = new ArrayList<Message>();
            // Returns the number of bytes consumed; with 120 bytes and 100 consumed, the trailing
            // 20 are logged and discarded while the parsed messages are still injected.
            int retval = Message.deserialize(buffer, 0, buffer.length, msgs);
            if (retval != buffer.length) {
                Log.d(TAG, "Ink from whiteboard includes unused message data: " + retval + " " +
                        "expected: " + buffer.length);
            }
            for (Message m : msgs) {
                Log.d(TAG, "Received message from whiteboard of " + m);
                // Each message is posted through the dispatcher in parsed order, to every listener
                // other than this injector's own.
                injector.injectMessage(m);
            }
        }
    }


    public void setInjector(MessageInjector injector) {
        this.injector = injector;
    }

    public void setPollPeriodMS(int pollPeriodMS) {
        this.pollPeriodMS = pollPeriodMS;
    }

    /**
     * Sets a future object that we'll wait on before processing inbound strokes.
     *
     * @param future the future object to wait on.
     */
    public void setWaitOnFuture(Future<Void> future) {
        synchronized (waitOnFutureSync) {
            waitOnFuture = future;
        }
    }

}
