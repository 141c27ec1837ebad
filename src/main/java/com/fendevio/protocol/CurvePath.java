/*
 * Reads and writes a cubic path segment in a fixed 10-byte notification payload, and maps its six
 * offsets to and from JSON under the keys in KEYS. Every accessor goes through value and setValue,
 * which turn a key index into a position inside a 3-byte pair. So the wire order, the accessor
 * order and the JSON key order all follow KEYS.
 */
package com.fendevio.protocol;

import com.fendevio.core.JSONObject;
import com.fendevio.core.Numbers;

/**
 * A cubic segment from the contact's current point; both control points are offsets from that
 * start point. Payload: contact number (1), then dx, dy, cpx1, cpy1, cpx2, cpy2 as signed 12-bit
 * values (-2048..2047), two to each 3 bytes.
 */
@NotificationPayload(length = CurvePath.PAYLOAD_LENGTH_BYTES)
public class CurvePath extends ContactInkMessage {

	/**
	 * One contact byte plus three 3-byte pairs: 1 + 3 * 3 = 10.
	 */
	public static final int PAYLOAD_LENGTH_BYTES = 10;

	/**
	 * Order matters: index i here is the index that value and setValue decode, so reordering these
	 * keys moves fields on the wire.
	 */
	private static final String[] KEYS = { "dx", "dy", "cpx1", "cpy1", "cpx2", "cpy2" };

	public CurvePath() {
		this(MessageType.CURVE_PATH.intValue(), MessageDelivery.NOTIFICATION);
	}

	public CurvePath(int type, int delivery) {
		super(type, delivery);
	}

	public CurvePath(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}

	/** The i-th value in KEYS order. */
	private int value(int i) { return delta(1 + 3 * (i / 2), i % 2 == 0); }
	/**
	 * Pair i / 2 starts at payload byte 1 + 3 * (i / 2), and an even i is the first value of the
	 * pair. For cpy1, i = 3 gives byte 4, second value.
	 */
	private CurvePath setValue(int i, int value) { setDelta(1 + 3 * (i / 2), i % 2 == 0, value); return this; }

	public int dx() { return value(0); }
	public int dy() { return value(1); }
	public int cpx1() { return value(2); }
	public int cpy1() { return value(3); }
	public int cpx2() { return value(4); }
	public int cpy2() { return value(5); }

	public CurvePath setDx(int value) { return setValue(0, value); }
	public CurvePath setDy(int value) { return setValue(1, value); }
	public CurvePath setCpx1(int value) { return setValue(2, value); }
	public CurvePath setCpy1(int value) { return setValue(3, value); }
	public CurvePath setCpx2(int value) { return setValue(4, value); }
	public CurvePath setCpy2(int value) { return setValue(5, value); }

	public CurvePath set(int dx, int dy, int cpx1, int cpy1, int cpx2, int cpy2) {
		return setDx(dx).setDy(dy).setCpx1(cpx1).setCpy1(cpy1).setCpx2(cpx2).setCpy2(cpy2);
	}

	@Override
	protected String webType() {
		return JsonSchema.WEB_SERVICE_PROTOCOL_V1.CURVE_PATH;
	}

	@Override
	protected void putFields(JSONObject obj, JsonSchema schema) {
		for(int i = 0; i < KEYS.length; i++) {
			obj.put(KEYS[i], value(i));
		}
	}

	@Override
	protected void takeFields(JSONObject obj, JsonSchema schema) {
		for(int i = 0; i < KEYS.length; i++) {
			setValue(i, Numbers.parseInt(obj.get(KEYS[i])));
		}
	}
}
