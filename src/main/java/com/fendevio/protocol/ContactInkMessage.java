package com.fendevio.protocol;

import com.fendevio.core.Bits;
import com.fendevio.core.JSONObject;

/**
 * Ink message whose payload starts with the 8-bit contact number; a rejection carries only that
 * byte. Path deltas are signed 12-bit values packed two to three bytes. The fields of a
 * notification go into both JSON schemas through putFields and takeFields.
 */
public abstract class ContactInkMessage extends InkMessage {

	static final int CONTACT_NUMBER_LENGTH_BYTES = InkMessage.ContactNumbers.FIELD_LENGTH_BITS / Byte.SIZE;

	protected ContactInkMessage(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}

	protected ContactInkMessage(int type, int delivery) {
		super(type, delivery);
	}

	@Override
	public int contactNumber() {
		return payloadLength() >= CONTACT_NUMBER_LENGTH_BYTES ? Bits.I8(buffer[payloadIndex()]) : InkMessage.ContactNumbers.DEFAULT;
	}

	@Override
	public InkMessage setContactNumber(int contactNumber) {
		buffer[payloadIndex()] = Bits.U8(contactNumber);
		return this;
	}

	/** The signed 12-bit value in the first or second half of the three bytes at payload offset. */
	int delta(int offset, boolean first) {
		return Bits.getSignedBits(Bits.getBytes(buffer, payloadIndex() + offset, 3), first ? 23 : 11, 12);
	}

	void setDelta(int offset, boolean first, int value) {
		int packed = Bits.getBytes(buffer, payloadIndex() + offset, 3);
		Bits.setBytes(Bits.setBits(packed, value, first ? 23 : 11, 12), buffer, payloadIndex() + offset, 3);
	}

	/** The web-service "type" of a notification, or null when putFields writes it. */
	protected String webType() {
		return null;
	}

	protected void putFields(JSONObject obj, JsonSchema schema) {
	}

	protected void takeFields(JSONObject obj, JsonSchema schema) {
	}

	@Override
	protected JSONObject toJSON(JSONObject obj, JsonSchema schema) {
		obj = super.toJSON(obj, schema);
		if(obj != null && delivery() == MessageDelivery.NOTIFICATION) {
			if(schema == JsonSchema.WEB_SERVICE_PROTOCOL_V1 && webType() != null) {
				obj.put("type", webType());
			}
			putFields(obj, schema);
		}
		return obj;
	}

	@Override
	protected Message fromJSON(JSONObject obj, JsonSchema schema) {
		Message result = super.fromJSON(obj, schema);
		if(result != null && delivery() == MessageDelivery.NOTIFICATION) {
			takeFields(obj, schema);
		}
		return result;
	}
}
