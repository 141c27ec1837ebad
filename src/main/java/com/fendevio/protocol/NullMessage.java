package com.fendevio.protocol;

/**
 * Type 0 with no payload. Its single zero byte is what deserialize skips as padding, so it serves
 * as a keep-alive or "nothing yet" marker.
 */
@NotificationPayload(length = 0)
public class NullMessage extends Message {

	public static final NullMessage NULL_MESSAGE = new NullMessage();

	public NullMessage() {
		this(MessageType.NULL.intValue(), MessageDelivery.NOTIFICATION);
	}

	public NullMessage(int type, int delivery) {
		super(type, delivery);
	}

	public NullMessage(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}
}
