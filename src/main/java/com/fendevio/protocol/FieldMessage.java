package com.fendevio.protocol;

import com.fendevio.core.Bits;
import com.fendevio.core.JSONObject;
import com.fendevio.core.Numbers;

/**
 * A message whose payload fields only the wireless (L0) JSON schema shows, for the deliveries that
 * carry them. Flag bits, where a message has them, sit in the first payload byte.
 */
public abstract class FieldMessage extends Message {

	protected FieldMessage(int type, int delivery) {
		super(type, delivery);
	}

	protected FieldMessage(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}

	/** Whether messages of this delivery carry fields: those whose payload annotation gives them bytes. */
	private boolean carriesFields() {
		MessageHeader header = new MessageHeader(rawType(), delivery());
		return header.minpaylen > 0 || header.variable;
	}

	protected abstract void putFields(JSONObject obj);

	protected abstract void takeFields(JSONObject obj);

	protected boolean flag(int bit) {
		return Bits.testFlag(Bits.I8(buffer[payloadIndex()]), bit);
	}

	protected void setFlag(int bit, boolean value) {
		buffer[payloadIndex()] = Bits.U8(Bits.setFlag(Bits.I8(buffer[payloadIndex()]), value, bit));
	}

	/** The signed 32-bit fields named by keys, one after another from payload offset. */
	protected void putInts(JSONObject obj, String[] keys, int offset) {
		for(int i = 0; i < keys.length; i++) {
			obj.put(keys[i], Bits.getBytes(buffer, payloadIndex() + offset + 4 * i, 4));
		}
	}

	protected void takeInts(JSONObject obj, String[] keys, int offset) {
		for(int i = 0; i < keys.length; i++) {
			Bits.setBytes(Numbers.parseInt(obj.get(keys[i])), buffer, payloadIndex() + offset + 4 * i, 4);
		}
	}

	@Override
	protected JSONObject toJSON(JSONObject obj, JsonSchema schema) {
		if(schema != JsonSchema.WIRELESS_PROTOCOL_L0) {
			return null;
		}
		if(carriesFields()) {
			putFields(obj);
		}
		return obj;
	}

	@Override
	protected Message fromJSON(JSONObject obj, JsonSchema schema) {
		if(schema != JsonSchema.WIRELESS_PROTOCOL_L0) {
			return null;
		}
		if(carriesFields()) {
			takeFields(obj);
		}
		return this;
	}
}
