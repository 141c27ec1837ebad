/*
 * Streams the wire bytes of a sequence of messages back to back, fetching the next message only
 * after the current one is exhausted.
 */
package com.fendevio.protocol.util;

import com.fendevio.protocol.Message;

import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads the wire bytes of the messages one after another.
 */
public class MessageCollectionInputStream extends InputStream {

	private final Iterator<Message> messages;
	private Message current;
	private int position;

	public MessageCollectionInputStream(Iterable<Message> messages) {
		this.messages = messages.iterator();
	}

	@Override
	public int read() {
		// A loop rather than an if, so zero-length messages are skipped.
		while(current == null || position >= current.length) {
			if(!messages.hasNext()) {
				return -1;
			}
			current = messages.next();
			position = 0;
		}
		return current.buffer[current.index + position++] & 0xff;
	}
}
