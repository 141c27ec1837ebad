/*
 * Reads and writes the two radii of an ellipse notification, which follow the contact byte at the
 * start of the payload. It carries them to and from JSON as radiusX and radiusY, and webType names
 * its web-service type.
 */
package com.fendevio.protocol;

import com.fendevio.core.Bits;
import com.fendevio.core.JSONObject;
import com.fendevio.core.Numbers;

/**
 * An ellipse around the contact's current point. Payload: contact number (1), then the horizontal
 * and vertical radii (2 each, unsigned).
 */
@NotificationPayload(length = EllipseShape.PAYLOAD_LENGTH_BYTES)
public class EllipseShape extends ContactInkMessage {

	/**
	 * 1 contact byte + 2 + 2 radius bytes = 5.
	 */
	public static final int PAYLOAD_LENGTH_BYTES = 5;

	public EllipseShape(int type, int delivery) {
		super(type, delivery);
	}

	public EllipseShape(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}

	/**
	 * radiusX sits at payload bytes 1..2 and radiusY at 3..4, directly after the contact byte at
	 * 0.
	 */
	public int radiusX() { return Bits.getBytes(buffer, payloadIndex() + 1, 2); }
	public int radiusY() { return Bits.getBytes(buffer, payloadIndex() + 3, 2); }

	public EllipseShape setRadiusX(int value) { Bits.setBytes(value, buffer, payloadIndex() + 1, 2); return this; }
	public EllipseShape setRadiusY(int value) { Bits.setBytes(value, buffer, payloadIndex() + 3, 2); return this; }

	@Override
	protected String webType() {
		return JsonSchema.WEB_SERVICE_PROTOCOL_V1.ELLIPSE_SHAPE;
	}

	@Override
	protected void putFields(JSONObject obj, JsonSchema schema) {
		obj.put("radiusX", radiusX());
		obj.put("radiusY", radiusY());
	}

	@Override
	protected void takeFields(JSONObject obj, JsonSchema schema) {
		setRadiusX(Numbers.parseInt(obj.get("radiusX")));
		setRadiusY(Numbers.parseInt(obj.get("radiusY")));
	}
}
