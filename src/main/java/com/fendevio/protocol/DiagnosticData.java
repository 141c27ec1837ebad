package com.fendevio.protocol;

/**
 * The next chunk of the diagnostics log as the whole variable-length payload; an empty one ends
 * the log.
 */
@NotificationPayload(length = 0, variable = true)
public class DiagnosticData extends DataMessage {

	public DiagnosticData(int type, int delivery) {
		super(type, delivery);
	}

	public DiagnosticData(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}
}
