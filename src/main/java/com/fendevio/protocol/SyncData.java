package com.fendevio.protocol;

/**
 * A chunk of sync content; the bytes are its whole variable-length payload.
 */
@NotificationPayload(length = 0, variable = true)
public class SyncData extends DataMessage {

	public SyncData(int type, int delivery) {
		super(type, delivery);
	}

	public SyncData(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}
}
