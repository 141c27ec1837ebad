/*
 * Gives the setting payload that holds a 4-byte unsigned part number and then a 2-byte CRC, in
 * place in the DEVICE_SETTING buffer after its header. Only the wireless schema maps the two to
 * JSON keys; other schemas leave both sides as they are.
 */
package com.fendevio.protocol.settings;

import com.fendevio.core.Bits;
import com.fendevio.core.JSONObject;
import com.fendevio.core.Numbers;
import com.fendevio.protocol.DeviceSetting;
import com.fendevio.protocol.Message;

/**
 * A part number (4, unsigned) and its CRC (2).
 */
@SettingPayloadLength(length = PartNumber.PAYLOAD_LENGTH_BYTES)
public class PartNumber extends SettingPayload {

	public static final int PAYLOAD_LENGTH_BYTES = 6;

	public PartNumber(DeviceSetting msg) {
		super(msg);
	}

	/**
	 * Read into a long so that the full unsigned 4-byte range fits.
	 */
	public long partNumber() { return Bits.getBytes64(msg.buffer, index(), 4); }
	public int crc() { return Bits.getBytes(msg.buffer, index() + 4, 2); }

	public PartNumber setPartNumber(long value) { Bits.setBytes64(value, msg.buffer, index(), 4); return this; }
	/**
	 * The CRC follows the part number at byte 4.
	 */
	public PartNumber setCrc(int value) { Bits.setBytes(value, msg.buffer, index() + 4, 2); return this; }

	@Override
	public void toJSON(JSONObject json, Message.JsonSchema schema) {
		if(schema == Message.JsonSchema.WIRELESS_PROTOCOL_L0) {
			json.put("partNumber", partNumber());
			json.put("crc", crc());
		}
	}

	@Override
	public void fromJSON(JSONObject json, Message.JsonSchema schema) {
		if(schema == Message.JsonSchema.WIRELESS_PROTOCOL_L0) {
			setPartNumber(Numbers.parseLong(json.get("partNumber")));
			setCrc(Numbers.parseInt(json.get("crc")));
		}
	}
}
