/*
 * Packs a straight segment's dx and dy into one 3-byte pair after the contact byte of a 4-byte
 * notification payload, and carries them to and from JSON as dx and dy.
 */
package com.fendevio.protocol;

import com.fendevio.core.JSONObject;
import com.fendevio.core.Numbers;

/**
 * A straight segment from the contact's current point. Payload: contact number (1), then dx and
 * dy as signed 12-bit values (-2048..2047) in 3 bytes.
 */
@NotificationPayload(length = LinePath.PAYLOAD_LENGTH_BYTES)
public class LinePath extends ContactInkMessage {

	/**
	 * 1 contact byte + one 3-byte pair holding both 12-bit deltas = 4.
	 */
	public static final int PAYLOAD_LENGTH_BYTES = 4;

	public LinePath() {
		this(MessageType.LINE_PATH.intValue(), MessageDelivery.NOTIFICATION);
	}

	public LinePath(int type, int delivery) {
		super(type, delivery);
	}

	public LinePath(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}

	/**
	 * Both deltas share the pair at payload byte 1; true picks the first value (dx), false the
	 * second (dy).
	 */
	public int dx() { return delta(1, true); }
	public int dy() { return delta(1, false); }

	public LinePath setDx(int value) { setDelta(1, true, value); return this; }
	public LinePath setDy(int value) { setDelta(1, false, value); return this; }

	public LinePath set(int dx, int dy) {
		return setDx(dx).setDy(dy);
	}

	@Override
	protected String webType() {
		return JsonSchema.WEB_SERVICE_PROTOCOL_V1.LINE_PATH;
	}

	@Override
	protected void putFields(JSONObject obj, JsonSchema schema) {
		obj.put("dx", dx());
		obj.put("dy", dy());
	}

	@Override
	protected void takeFields(JSONObject obj, JsonSchema schema) {
		set(Numbers.parseInt(obj.get("dx")), Numbers.parseInt(obj.get("dy")));
	}
}
