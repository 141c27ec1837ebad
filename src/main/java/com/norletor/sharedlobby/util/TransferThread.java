/*
 * Runs StreamUtils.transferStream on its own thread, optionally after a fixed delay, so a copy
 * between two streams does not block the caller. Failures are only logged.
 */
package com.norletor.sharedlobby.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TransferThread extends Thread {
    private static final String TAG = TransferThread.class.getSimpleName();
    /**
     * Milliseconds to sleep in run before copying; zero or a negative value means no wait.
     */
    private final long delayBeforeStartMS;

    /**
     * Streams passed to transferStream, which closes both once the copy runs.
     */
    InputStream in;
    OutputStream out;

    public TransferThread(final InputStream inputStream,
                          final OutputStream outputStream) {
        this(0, inputStream, outputStream);
    }

    public TransferThread(final long delayBeforeStartMS,
                          final InputStream inputStream,
                          final OutputStream outputStream) {
        super();
        in = inputStream;
        out = outputStream;
        this.delayBeforeStartMS = delayBeforeStartMS;
    }

    public void run() {
        try {
            // Optional wait before transferring.
            if (delayBeforeStartMS > 0) {
                Thread.sleep(delayBeforeStartMS, 0);
            }

            StreamUtils.transferStream(in, out);
        } catch (IOException ioe) {
            Log.e(getClass().getSimpleName(), "Exception transferring file", ioe);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
