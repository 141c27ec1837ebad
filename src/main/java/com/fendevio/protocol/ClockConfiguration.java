/*
 * Request or response message whose 48-byte payload is an NTP packet. ntp() builds an NTP from a
 * copy of the payload, so editing the returned object leaves the message unchanged until setNtp
 * copies its bytes back. The JSON hooks go through these two methods, so NTP writes and reads the
 * fields itself.
 */
package com.fendevio.protocol;

import com.fendevio.core.JSONObject;
import com.fendevio.core.NTP;

import java.util.Arrays;

/**
 * One NTP exchange step of the clock configuration: a request or response carrying a 48-byte NTP
 * packet.
 */
@RequestPayload(length = ClockConfiguration.PAYLOAD_LENGTH_BYTES)
@ResponsePayload(length = ClockConfiguration.PAYLOAD_LENGTH_BYTES)
public class ClockConfiguration extends FieldMessage {

	public static final int PAYLOAD_LENGTH_BYTES = 48;

	public ClockConfiguration(int type, int delivery) {
		super(type, delivery);
	}

	public ClockConfiguration(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}

	public NTP ntp() {
		return new NTP(Arrays.copyOfRange(buffer, payloadIndex(), payloadIndex() + PAYLOAD_LENGTH_BYTES));
	}

	public ClockConfiguration setNtp(NTP value) {
		// value.getBytes() must hold at least 48 bytes; only the first 48 are copied.
		System.arraycopy(value.getBytes(), 0, buffer, payloadIndex(), PAYLOAD_LENGTH_BYTES);
		return this;
	}

	@Override
	protected void putFields(JSONObject obj) {
		ntp().toJSON(obj);
	}

	@Override
	protected void takeFields(JSONObject obj) {
		setNtp(new NTP(obj));
	}
}
