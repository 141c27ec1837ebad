/*
 * Copies everything from an input stream to an output stream in 8 KiB blocks, pushes it to
 * storage, and closes both streams whatever happens. Callers therefore hand over ownership of both
 * streams.
 */
package com.norletor.sharedlobby.util;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

    private static final String TAG = StreamUtils.class.getSimpleName();

    public static final int BLOCK_SIZE = 8 * 1024;

    public static void transferStream(final InputStream input,
                                      final OutputStream output) throws IOException {
        final byte[] fileContents = new byte[BLOCK_SIZE];
        int count;
        int totalWritten = 0;
        try {
            // Stops when read returns -1 at end of stream; with a non-empty buffer, read never
            // returns 0.
            while ((count = input.read(fileContents)) > 0) {
                output.write(fileContents, 0, count);
                totalWritten += count;
            }
            Log.d(TAG, "Written out file contents: " + totalWritten + " to stream: " + output);

            // Make sure file output reaches the disk before closing.
            output.flush();
            if (output instanceof FileOutputStream) {
                ((FileOutputStream) output).getFD().sync();
            }
        } finally {
            // The nested finally closes the output even if closing the input throws.
            try {
                input.close();
            } finally {
                output.close();
            }
        }
    }
}
