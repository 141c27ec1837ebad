/*
 * Wraps the notification that ends a contact's stroke. It adds no fields, so its one-byte contact
 * number payload is left to ContactInkMessage.
 */
package com.fendevio.protocol;

/**
 * Ends the stroke of a contact. Payload: the contact number (1).
 */
@NotificationPayload(length = ContactInkMessage.CONTACT_NUMBER_LENGTH_BYTES)
@RejectionPayload(length = ContactInkMessage.CONTACT_NUMBER_LENGTH_BYTES, variable = true)
public class StrokeEnd extends ContactInkMessage {

	public StrokeEnd() {
		this(MessageType.STROKE_END.intValue(), MessageDelivery.NOTIFICATION);
	}

	public StrokeEnd(int type, int delivery) {
		super(type, delivery);
	}

	public StrokeEnd(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}
}
