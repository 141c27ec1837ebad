/*
 * Ink notification with a 3-byte payload: the contact number at payload offset 0, handled by the
 * superclass, and the radius as a big-endian unsigned 16-bit value at offsets 1 and 2. The JSON
 * hooks write and read "radius", and for the web-service schema the superclass also adds this
 * message's type string.
 */
package com.fendevio.protocol;

import com.fendevio.core.Bits;
import com.fendevio.core.JSONObject;
import com.fendevio.core.Numbers;

/**
 * A circle around the contact's current point. Payload: contact number (1) and the radius
 * (2, unsigned).
 */
@NotificationPayload(length = CircleShape.PAYLOAD_LENGTH_BYTES)
public class CircleShape extends ContactInkMessage {

	public static final int PAYLOAD_LENGTH_BYTES = 3;

	public CircleShape() {
		this(MessageType.CIRCLE_SHAPE.intValue(), MessageDelivery.NOTIFICATION);
	}

	public CircleShape(int type, int delivery) {
		super(type, delivery);
	}

	public CircleShape(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}

	public int radius() { return Bits.getBytes(buffer, payloadIndex() + 1, 2); }

	/**
	 * Only the low 16 bits are stored, so 70000 reads back as 4464.
	 */
	public CircleShape setRadius(int value) { Bits.setBytes(value, buffer, payloadIndex() + 1, 2); return this; }

	@Override
	protected String webType() {
		return JsonSchema.WEB_SERVICE_PROTOCOL_V1.CIRCLE_SHAPE;
	}

	@Override
	protected void putFields(JSONObject obj, JsonSchema schema) {
		obj.put("radius", radius());
	}

	@Override
	protected void takeFields(JSONObject obj, JsonSchema schema) {
		setRadius(Numbers.parseInt(obj.get("radius")));
	}
}
