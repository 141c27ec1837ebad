package com.norletor.enw.kapp.board.service.util;

import com.fendevio.protocol.Message;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamMessageReader implements MessageReader {
    private static final int MIN_SIZE = 12;

    private static final int BUFFER_SIZE = 1024;

    private final InputStream in;
    private byte[] buffer = new byte[BUFFER_SIZE];
    private int index = 0;
    private int size = 0;

    public InputStreamMessageReader(InputStream in) {
        if (in == null) {
            throw new NullPointerException("in cannot be null");
        }
        this.in = in;
    }

    /**
     * Moves the unread bytes to the front of a new buffer, then reads once into the free space,
     * taking whatever bytes are available. Returns false once the stream ends, keeping whatever
     * was read. May block.
     */
    private synchronized boolean fillBuffer() {
        byte[] newBuffer = new byte[BUFFER_SIZE];
        System.arraycopy(buffer, index, newBuffer, 0, size - index);
        size -= index;
        index = 0;
        buffer = newBuffer;

        if (size < BUFFER_SIZE) {
            int read;
            try {
                // IOException is rethrown unchecked because MessageReader methods declare no
                // checked exceptions.
                read = in.read(buffer, size, buffer.length - size);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            if (read == -1) {
                return false;
            }

            size += read;
        }

        return true;
    }

    @Override
    public synchronized Message pull() {
        // Zero bytes between messages are skipped before parsing.
        while (index < size && buffer[index] == 0) {
            index++;
        }

        // Under MIN_SIZE (12) unread bytes: refill. Null is returned only when the stream has
        // ended and no bytes remain.
        if ((size - index) < MIN_SIZE) {
            if (!fillBuffer() && index == size) {
                return null;
            }
        }

        Message msg = Message.createWithContentsOfBuffer(buffer, index, size - index);
        // A null parse is treated as a message cut off at the end of the buffer. The buffer is
        // refilled and parsing is retried while there is room and the stream has not ended; if
        // the message still cannot be parsed, null is returned.
        while (msg == null && size - index < BUFFER_SIZE && fillBuffer()) {
            msg = Message.createWithContentsOfBuffer(buffer, index, size - index);
        }
        if (msg == null) {
            return null;
        }

        // Advances past exactly the bytes of the returned message, leaving any following bytes for
        // the next pull.
        index += msg.length;

        return msg;
    }

    @Override
    public synchronized boolean isEmpty() {
        if (index < size) {
            return false;
        }

        // May block, since it reads from the stream to learn whether anything is left.
        return !fillBuffer() && index == size;
    }
}
