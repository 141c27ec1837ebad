/*
 * Wraps another MessageReader and drops strokes that began before a cutoff time, passing every
 * other message type through. It remembers the last kept StrokeBegin in a field. A kept begin lets
 * its path, shape and STROKE_END messages through, while a dropped begin suppresses them until the
 * next begin. pull keeps reading until it finds a message to emit or the wrapped reader runs out.
 */
package com.norletor.enw.kapp.board.service;

import com.fendevio.protocol.Message;
import com.fendevio.protocol.StrokeBegin;
import com.norletor.enw.kapp.board.service.util.MessageReader;

/**
 * Name: TimestampFilteringMessageReader.java<br>
 * Description: A message reader that filter by timestamps<br>
 * <br>
 **/

public class TimestampFilteringMessageReader implements MessageReader {
    private final long timestamp;
    private final MessageReader reader;
    /**
     * Null while no kept stroke is open.
     */
    private StrokeBegin begin;

    /**
     * Construct using a message reader
     *
     * @param reader the reader to filter
     * @param timestamp strokes beginning before this timestamp are dropped
     */
    public TimestampFilteringMessageReader(MessageReader reader, long timestamp) {
        this.reader = reader;
        this.timestamp = timestamp;
    }

    @Override
    public Message pull() {
        if (reader == null) {
            return null;
        }
        // One pull can skip any number of dropped messages before returning.
        for (; ; ) {
            Message pull = reader.pull();
            if (pull == null) {
                return null;
            }
            boolean emit;
            switch (pull.type()) {
                case STROKE_BEGIN:
                    StrokeBegin sb = ((StrokeBegin) pull);
                    // The cutoff is inclusive: with timestamp 1000, a begin at 999 is dropped
                    // along with its paths and end, and a begin at 1000 is kept.
                    if (sb.t() >= this.timestamp) {
                        begin = sb;
                        emit = true;
                    } else {
                        begin = null;
                        emit = false;
                    }
                    break;
                case STROKE_END:
                    // An end with no open kept stroke is dropped, and clearing begin drops any
                    // paths that follow until the next begin.
                    emit = begin != null;
                    begin = null;
                    break;
                case CIRCLE_SHAPE:
                case LINE_PATH:
                case CURVE_PATH:
                case ELLIPSE_SHAPE:
                    emit = begin != null;
                    break;
                default:
                    emit = true;
            }
            if (emit) {
                return pull;
            }
        }
    }

    @Override
    public boolean isEmpty() {
        // Reports the wrapped reader's state, so false can still be followed by pull returning
        // null when every remaining message is filtered out.
        return reader == null || reader.isEmpty();
    }
}
