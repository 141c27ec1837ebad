/*
 * Builds a MessageReader over a snapshot of the board on a background thread. doInBackground asks
 * the integrator for a snapshot stream at the given timestamp and wraps it in an
 * InputStreamMessageReader. When the timestamp is positive, it also wraps that in a
 * TimestampFilteringMessageReader. The result is kept in a volatile field so other threads can
 * poll isDone, isEmpty and getMessageReader. With a null integrator the task counts as done and
 * empty from the start and produces a reader over zero bytes.
 */
package com.norletor.enw.kapp.board.service;

import android.os.AsyncTask;
import android.util.Log;

import com.norletor.enw.kapp.board.service.util.InputStreamMessageReader;
import com.norletor.enw.kapp.board.service.util.MessageReader;
import com.norletor.enw.whiteboardlite.IKappProtocolIntegrator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.Future;

/**
 * Name: BoardStateExporter.java<br>
 * Description: Export whiteboard current state<br>
 **/

public class BoardStateExporter extends
        AsyncTask<Void, Void, MessageReader> implements Future<MessageReader> {
    private static final String TAG = BoardStateExporter.class.getSimpleName();
    private final IKappProtocolIntegrator integrator;
    private final long timestamp;
    /**
     * Volatile so the assignment made on the background thread is seen by callers on other
     * threads.
     */
    volatile MessageReader reader = null;

    /**
     * Constructor
     * @param integrator protocol integrator
     * @param timestamp snapshot timestamp; when positive, strokes older than it are filtered out
     */
    public BoardStateExporter(IKappProtocolIntegrator integrator, long timestamp) {
        this.integrator = integrator;
        this.timestamp = timestamp;
    }

    /**
     * Before the reader exists this is false unless there is no integrator.
     */
    public boolean isEmpty() {
        if(reader != null) {
            return reader.isEmpty();
        }
        else {
            return integrator == null;
        }
    }

    /**
     * Null until doInBackground has assigned the reader.
     */
    public MessageReader getMessageReader() {
        return reader;
    }

    @Override
    protected MessageReader doInBackground(Void... params) {
        Log.d(TAG, "Exporting board state.");
        if (integrator == null) {
            reader = new InputStreamMessageReader(new ByteArrayInputStream(new byte[0]));
        } else {
            Log.d(TAG, "Calling create snapshot with timestamp: " + timestamp);
            InputStream s = integrator.createSnapshot(timestamp);
            Log.d(TAG, "Snapshot creation done.");
            MessageReader built = new InputStreamMessageReader(s);
            // Zero or negative means unfiltered; with 1500, strokes whose begin time is below 1500
            // are dropped.
            if (timestamp > 0) {
                built = new TimestampFilteringMessageReader(built, timestamp);
            }
            reader = built;
        }
        return reader;
    }

    @Override
    public boolean isDone() {
        if (reader != null) {
            return true;
        } else {
            return integrator == null;
        }
    }
}
