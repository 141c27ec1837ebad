/*
 * Builds and reads the single flag byte that a reset request and its response carry, and maps it
 * to the JSON key resetStrokes.
 */
package com.fendevio.protocol;

import com.fendevio.core.Booleans;
import com.fendevio.core.JSONObject;

/**
 * Asks the peer to reset, or answers such a request. Payload: flags (1: reset strokes).
 */
@RequestPayload(length = DeviceReset.PAYLOAD_LENGTH_BYTES)
@ResponsePayload(length = DeviceReset.PAYLOAD_LENGTH_BYTES)
public class DeviceReset extends FieldMessage {

	public static final int PAYLOAD_LENGTH_BYTES = 1;

	/**
	 * Bit index into the first payload byte, where FieldMessage.flag and setFlag read and write
	 * it.
	 */
	private static final int RESET_STROKES_BIT = 7;

	public DeviceReset(int delivery) {
		// Takes the delivery only; the type is always DEVICE_RESET.
		this(MessageType.DEVICE_RESET.intValue(), delivery);
	}

	public DeviceReset(int type, int delivery) {
		super(type, delivery);
	}

	public DeviceReset(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}

	public boolean resetStrokes() {
		return flag(RESET_STROKES_BIT);
	}

	public DeviceReset setResetStrokes(boolean value) {
		setFlag(RESET_STROKES_BIT, value);
		return this;
	}

	@Override
	protected void putFields(JSONObject obj) {
		obj.put("resetStrokes", resetStrokes());
	}

	@Override
	protected void takeFields(JSONObject obj) {
		setResetStrokes(Booleans.parse(obj.get("resetStrokes")));
	}
}
