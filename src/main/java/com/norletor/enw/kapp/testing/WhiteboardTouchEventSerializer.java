/*
 * Writes captured touch events in the text format WhiteboardTouchEventParser reads: each non-empty
 * event becomes a "; ElapsedTime N" header followed by its space-delimited lines.
 */
package com.norletor.enw.kapp.testing;

import android.os.SystemClock;

import com.norletor.enw.whiteboardlite.WhiteboardTouchEvent;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

public class WhiteboardTouchEventSerializer {
    BufferedWriter _writer;

    long _lastSerializeCallTimestamp;

    WhiteboardTouchEventSerializer(Writer writer)
    {
        _writer = new BufferedWriter(writer);

        _lastSerializeCallTimestamp = SystemClock.elapsedRealtime();
    }

    public void serialize(WhiteboardTouchEvent event) throws IOException
    {
        String lines[] = event.convertToSpaceDelimitedStringArray();
        long timestamp = SystemClock.elapsedRealtime();

        if (lines.length > 0) {
            // Write the time elapsed since the previous call as the group header
            long elapsedTimeInMs = timestamp - _lastSerializeCallTimestamp;
            _writer.write(String.format("; ElapsedTime %d", elapsedTimeInMs));
            _writer.newLine();
        }

        for (String line : lines) {
            _writer.write(line);
            _writer.newLine();
        }
        _writer.flush();

        _lastSerializeCallTimestamp = timestamp;
    }

    public void flush() throws IOException
    {
        _writer.flush();
    }

    public void close() throws IOException
    {
        _writer.close();
    }
}
