package com.norletor.enw.whiteboardlite.testing;

import android.os.SystemClock;

import com.norletor.enw.whiteboardlite.WhiteboardTouchEvent;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * This class is to serialize a WhiteboardTouchEvent. A whiteboard touch event consists of multiple points for which the touch
 * data is written, one per line.
 *
 * The implementation of this class is not thread-safe.
 */
public class WhiteboardTouchEventSerializer
{
    static String LOG_TAG = "WhiteboardLite";

    BufferedWriter _writer;
    long _lastSerializeCallTimestamp;

    /**
     * Initializes a new instance of the WhiteboardTouchEventSerializer class.
     *
     * @param writer The output stream writer.
     */
    WhiteboardTouchEventSerializer(Writer writer) {
        _writer = new BufferedWriter(writer);
        _lastSerializeCallTimestamp = SystemClock.elapsedRealtime();
    }

    /**
     * Serializes a Whiteboard touch event.
     *
     * This method writes an elapsed time line followed by the WhiteboardTouchEvent in space-delimited format.
     *
     * @param e The Whiteboard touch event to serialize.
     * @see WhiteboardTouchEvent#convertToSpaceDelimitedStringArray
     */
    public void serialize(WhiteboardTouchEvent e) throws IOException {
        String[] data = e.convertToSpaceDelimitedStringArray();
        long processingTime = SystemClock.elapsedRealtime();
        if (data.length > 0) {
            // Write the time between the last serialize call and
            // this serialize call
            long deltaTime = (processingTime - _lastSerializeCallTimestamp);
            _writer.write(String.format("; ElapsedTime %d", deltaTime));
            _writer.newLine();
        }

        for (String dataEntry : data) {
            _writer.write(dataEntry);
            _writer.newLine();
        }
        _writer.flush();

        _lastSerializeCallTimestamp = processingTime;
    }

    /**
     * Flushes remaining data to the serialization stream.
     */
    public void flush() throws IOException {
        _writer.flush();
    }

    /**
     * Shuts down this serializer.
     */
    public void close() throws IOException {
        _writer.close();
    }
}
