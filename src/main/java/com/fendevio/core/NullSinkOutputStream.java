package com.fendevio.core;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Discards every byte written. Close and flush have no effect, so the stream stays writable after
 * close.
 */
public class NullSinkOutputStream extends OutputStream {

	@Override
	public void close() throws IOException {
		// do nothing for close
	}

	@Override
	public void flush() {
		// do nothing for flush
	}

	@Override
	public void write(byte[] b) throws IOException {
		if(b == null) {
			throw new NullPointerException();
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Argument checks follow the OutputStream contract, so callers get the same exceptions as
		// from a real stream.
		if(b == null) {
			throw new NullPointerException();
		} else if((off < 0) || (len < 0) || (off + len > b.length)) {
			throw new IndexOutOfBoundsException();
		}
	}

	@Override
	public void write(int b) throws IOException {
		// do nothing for a single byte
	}
}
