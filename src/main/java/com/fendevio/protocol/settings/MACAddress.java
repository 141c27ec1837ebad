/*
 * Gives the setting payload that carries a 6-byte MAC address followed by a 2-byte CRC, both read
 * and written in place in the DEVICE_SETTING buffer after its header. Only the wireless schema
 * maps them to JSON, as an address string and an integer CRC; other schemas leave the JSON and the
 * buffer unchanged.
 */
package com.fendevio.protocol.settings;

import com.fendevio.core.Bits;
import com.fendevio.core.EUI;
import com.fendevio.core.JSONObject;
import com.fendevio.core.Numbers;
import com.fendevio.protocol.DeviceSetting;
import com.fendevio.protocol.Message;

/**
 * A MAC address (6) and its CRC (2).
 */
@SettingPayloadLength(length = MACAddress.PAYLOAD_LENGTH_BYTES)
public class MACAddress extends SettingPayload {

	private static final int ADDRESS_LENGTH_BYTES = 6;
	/**
	 * 6 address bytes + 2 CRC bytes = 8.
	 */
	public static final int PAYLOAD_LENGTH_BYTES = ADDRESS_LENGTH_BYTES + 2;

	public MACAddress(DeviceSetting msg) {
		super(msg);
	}

	public EUI macAddress() { return new EUI(msg.buffer, index(), ADDRESS_LENGTH_BYTES); }
	public int crc() { return Bits.getBytes(msg.buffer, index() + ADDRESS_LENGTH_BYTES, 2); }

	/** A null address writes zeros. */
	public MACAddress setMacAddress(EUI value) {
		// The slot is zeroed first, so a shorter value leaves trailing zeros. For example, a
		// 4-byte value fills bytes 0 to 3, and bytes 4 and 5 stay 0. A longer value is cut to 6
		// bytes.
		Bits.setBytesToZero(msg.buffer, index(), ADDRESS_LENGTH_BYTES);
		if(value != null) {
			Bits.copyBytes(msg.buffer, index(), value.bytes, 0, Math.min(ADDRESS_LENGTH_BYTES, value.bytes.length));
		}
		return this;
	}

	public MACAddress setCrc(int value) { Bits.setBytes(value, msg.buffer, index() + ADDRESS_LENGTH_BYTES, 2); return this; }

	@Override
	public void toJSON(JSONObject json, Message.JsonSchema schema) {
		if(schema == Message.JsonSchema.WIRELESS_PROTOCOL_L0) {
			json.put("macAddress", macAddress().toString());
			json.put("crc", crc());
		}
	}

	@Override
	public void fromJSON(JSONObject json, Message.JsonSchema schema) {
		if(schema == Message.JsonSchema.WIRELESS_PROTOCOL_L0) {
			setMacAddress(EUI.parse(json.getString("macAddress")));
			setCrc(Numbers.parseInt(json.get("crc")));
		}
	}
}
