package com.fendevio.protocol.settings;

import com.fendevio.core.Bits;
import com.fendevio.core.JSONObject;
import com.fendevio.protocol.DeviceSetting;
import com.fendevio.protocol.Message;

/**
 * The fields of a DEVICE_SETTING message after its 2-byte header, read and written in place in
 * the message. This base class shows them in JSON as the hex "data".
 */
public class SettingPayload {

	protected final DeviceSetting msg;

	public SettingPayload(DeviceSetting msg) {
		this.msg = msg;
	}

	/** Index in msg.buffer of the first byte after the header. */
	protected int index() {
		return msg.payloadIndex() + DeviceSetting.HEADER_LENGTH_BYTES;
	}

	public void toJSON(JSONObject json, Message.JsonSchema schema) {
		if(schema == Message.JsonSchema.WIRELESS_PROTOCOL_L0) {
			json.put("data", Bits.encode(msg.buffer, index(), msg.payloadLength() - DeviceSetting.HEADER_LENGTH_BYTES));
		}
	}

	public void fromJSON(JSONObject json, Message.JsonSchema schema) {
		if(schema == Message.JsonSchema.WIRELESS_PROTOCOL_L0 && json.has("data")) {
			byte[] data = Bits.decode(json.getString("data"));
			Bits.copyBytes(msg.buffer, index(), data, 0, Math.min(data.length, msg.payloadLength() - DeviceSetting.HEADER_LENGTH_BYTES));
		}
	}
}
