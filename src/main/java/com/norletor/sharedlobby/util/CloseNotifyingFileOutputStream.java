/*
 * Wraps a file output stream so that a registered listener hears about the first close only; later
 * close calls still reach the file stream but raise no second callback. Set the listener before
 * the first close, since one set afterwards is never called.
 */
package com.norletor.sharedlobby.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A file stream that tells its listener once, after the file is closed.
 */
public class CloseNotifyingFileOutputStream extends FileOutputStream {

    public interface Listener {
        void streamClosed();
    }

    private Listener listener;
    private boolean closed;

    public CloseNotifyingFileOutputStream(File file) throws FileNotFoundException {
        super(file);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void close() throws IOException {
        // The stream is closed before the flag is checked, so a close that throws leaves closed
        // false and the listener untold, and a later close will try again.
        super.close();
        if (closed) {
            return;
        }
        closed = true;
        if (listener != null) {
            listener.streamClosed();
        }
    }
}
