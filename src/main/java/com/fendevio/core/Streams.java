package com.fendevio.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class Streams {

	/** Copies the input to the output until end of stream; returns the bytes copied. */
	public static long transfer(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		long total = 0;
		for(int n; (n = is.read(buffer)) >= 0; ) {
			os.write(buffer, 0, n);
			total += n;
		}
		return total;
	}
}
