package com.fendevio.protocol.upgrades;

import com.fendevio.core.Bits;
import com.fendevio.core.JSONObject;
import com.fendevio.core.Numbers;
import com.fendevio.protocol.Message;
import com.fendevio.protocol.ProtocolUpgrade;

/**
 * The fields of a PROTOCOL_UPGRADE message after its 2-byte header, read and written in place in
 * the message. Subclasses hold one unsigned value of their annotated length, named by key().
 */
public class UpgradePayload {

	protected final ProtocolUpgrade msg;

	public UpgradePayload(ProtocolUpgrade msg) {
		this.msg = msg;
	}

	/** JSON name of the value, or null when there is none. */
	protected String key() {
		return null;
	}

	private int length() {
		UpgradePayloadLength length = getClass().getAnnotation(UpgradePayloadLength.class);
		return length != null ? length.length() : 0;
	}

	/** 0 when the message is too short to hold the value. */
	protected long value() {
		if(msg.payloadLength() < ProtocolUpgrade.HEADER_LENGTH_BYTES + length()) {
			return 0;
		}
		return Bits.getBytes64(msg.buffer, msg.payloadIndex() + ProtocolUpgrade.HEADER_LENGTH_BYTES, length());
	}

	protected void setValue(long value) {
		Bits.setBytes64(value, msg.buffer, msg.payloadIndex() + ProtocolUpgrade.HEADER_LENGTH_BYTES, length());
	}

	public void toJSON(JSONObject json, Message.JsonSchema schema) {
		if(schema == Message.JsonSchema.WIRELESS_PROTOCOL_L0 && key() != null) {
			json.put(key(), value());
		}
	}

	public void fromJSON(JSONObject json, Message.JsonSchema schema) {
		if(schema == Message.JsonSchema.WIRELESS_PROTOCOL_L0 && key() != null && json.has(key())) {
			setValue(Numbers.parseLong(json.get(key())));
		}
	}
}
