package com.fendevio.protocol;

/**
 * A message header that cannot be parsed or built as its payload annotations require.
 */
public class MessageHeaderException extends RuntimeException {

	public MessageHeaderException(String message) {
		super(message);
	}
}
