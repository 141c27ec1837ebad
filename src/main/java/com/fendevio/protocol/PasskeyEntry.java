/*
 * Stores a passkey as the entire 4-byte payload of both the request and the response, and maps it
 * to JSON as passkey.
 */
package com.fendevio.protocol;

import com.fendevio.core.Bits;
import com.fendevio.core.JSONObject;
import com.fendevio.core.Numbers;

/**
 * A connection or configuration passkey, asked for and given: the passkey (4, unsigned).
 */
@RequestPayload(length = PasskeyEntry.PAYLOAD_LENGTH_BYTES)
@ResponsePayload(length = PasskeyEntry.PAYLOAD_LENGTH_BYTES)
public class PasskeyEntry extends FieldMessage {

	public static final int PAYLOAD_LENGTH_BYTES = 4;

	public PasskeyEntry(int type, int delivery) {
		super(type, delivery);
	}

	public PasskeyEntry(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}

	/**
	 * Uses PAYLOAD_LENGTH_BYTES as the field width, so the passkey fills the payload; a long holds
	 * values up to 0xffffffff.
	 */
	public long passkey() { return Bits.getBytes64(buffer, payloadIndex(), PAYLOAD_LENGTH_BYTES); }

	public PasskeyEntry setPasskey(long value) { Bits.setBytes64(value, buffer, payloadIndex(), PAYLOAD_LENGTH_BYTES); return this; }

	@Override
	protected void putFields(JSONObject obj) {
		obj.put("passkey", passkey());
	}

	@Override
	protected void takeFields(JSONObject obj) {
		setPasskey(Numbers.parseLong(obj.get("passkey")));
	}
}
