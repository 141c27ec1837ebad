package com.fendevio.protocol;

import com.fendevio.core.Bits;
import com.fendevio.core.JSONObject;

/**
 * A message whose payload is nothing but data bytes, for the deliveries whose payload annotation
 * is variable; JSON shows them as the hex "data".
 */
public abstract class DataMessage extends FieldMessage {

	protected DataMessage(int type, int delivery) {
		super(type, delivery);
	}

	protected DataMessage(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}

	/** Makes the given bytes the whole payload. */
	public DataMessage setData(byte[] data, int offset, int length) {
		setPayload(data, offset, length, true);
		return this;
	}

	@Override
	protected void putFields(JSONObject obj) {
		obj.put("data", Bits.encode(buffer, payloadIndex(), payloadLength()));
	}

	@Override
	protected void takeFields(JSONObject obj) {
		byte[] data = Bits.decode(obj.getString("data"));
		setData(data, 0, data.length);
	}
}
