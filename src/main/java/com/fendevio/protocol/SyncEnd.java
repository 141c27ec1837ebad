/*
 * Wraps the message that closes a sync; it has an empty payload in notification, request and
 * response deliveries, and the no-argument constructor builds the notification form.
 */
package com.fendevio.protocol;

/**
 * Closes a sync; it has no payload.
 */
@NotificationPayload(length = 0)
@RequestPayload(length = 0)
@ResponsePayload(length = 0)
public class SyncEnd extends Message {

	public SyncEnd() {
		this(MessageType.SYNC_END.intValue(), MessageDelivery.NOTIFICATION);
	}

	public SyncEnd(int type, int delivery) {
		super(type, delivery);
	}

	public SyncEnd(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}
}
