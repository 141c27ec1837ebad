package com.fendevio.protocol;

import com.fendevio.core.Bits;
import com.fendevio.core.JSONObject;
import com.fendevio.core.Numbers;

import java.util.Arrays;

/**
 * Carries one of the three parts of a SecurityExchangeData block: the part index (1, 0..2) and
 * its SecurityExchangeData.PART_SIZE_BYTES bytes.
 */
@RequestPayload(length = SecurityExchange.PAYLOAD_LENGTH_BYTES)
@ResponsePayload(length = SecurityExchange.PAYLOAD_LENGTH_BYTES)
public class SecurityExchange extends FieldMessage {

	public static final int PAYLOAD_LENGTH_BYTES = 1 + SecurityExchangeData.PART_SIZE_BYTES;

	public SecurityExchange(int type, int delivery) {
		super(type, delivery);
	}

	public SecurityExchange(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}

	public int part() { return Bits.I8(buffer[payloadIndex()]); }

	public byte[] data() {
		return Arrays.copyOfRange(buffer, payloadIndex() + 1, payloadIndex() + PAYLOAD_LENGTH_BYTES);
	}

	/** Sets the part index and copies the first PART_SIZE_BYTES bytes of data. */
	public SecurityExchange setPart(int part, byte[] data) {
		buffer[payloadIndex()] = Bits.U8(part);
		Bits.copyBytes(buffer, payloadIndex() + 1, data, 0, SecurityExchangeData.PART_SIZE_BYTES);
		return this;
	}

	@Override
	protected void putFields(JSONObject obj) {
		obj.put("part", part());
		obj.put("data", Bits.encode(buffer, payloadIndex() + 1, SecurityExchangeData.PART_SIZE_BYTES));
	}

	@Override
	protected void takeFields(JSONObject obj) {
		setPart(Numbers.parseInt(obj.get("part")), Bits.decode(obj.getString("data")));
	}
}
