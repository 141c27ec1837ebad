/*
 * Gives the setting payload that holds a fixed-width UTF-8 serial number and then a 2-byte CRC,
 * read and written in place after the DEVICE_SETTING header. The width comes from
 * DeviceInformation, so both messages share one serial-number length. Only the wireless schema
 * maps them to JSON.
 */
package com.fendevio.protocol.settings;

import com.fendevio.core.Bits;
import com.fendevio.core.JSONObject;
import com.fendevio.core.Numbers;
import com.fendevio.core.UTF8;
import com.fendevio.protocol.DeviceInformation;
import com.fendevio.protocol.DeviceSetting;
import com.fendevio.protocol.Message;

/**
 * A serial number (16, UTF-8, zero-filled) and its CRC (2).
 */
@SettingPayloadLength(length = SerialNumber.PAYLOAD_LENGTH_BYTES)
public class SerialNumber extends SettingPayload {

	private static final int SERIAL_NUMBER_LENGTH_BYTES = DeviceInformation.SerialNumber.FIELD_LENGTH_BYTES;
	/**
	 * The CRC takes 2 bytes right after the serial number slot.
	 */
	public static final int PAYLOAD_LENGTH_BYTES = SERIAL_NUMBER_LENGTH_BYTES + 2;

	public SerialNumber(DeviceSetting msg) {
		super(msg);
	}

	public String serialNumber() { return UTF8.decode(msg.buffer, index(), SERIAL_NUMBER_LENGTH_BYTES); }
	public int crc() { return Bits.getBytes(msg.buffer, index() + SERIAL_NUMBER_LENGTH_BYTES, 2); }

	/**
	 * Writes into the fixed slot starting at index() with a width of SERIAL_NUMBER_LENGTH_BYTES,
	 * so the CRC offset does not depend on the text length.
	 */
	public SerialNumber setSerialNumber(String value) { UTF8.encode(value, msg.buffer, index(), SERIAL_NUMBER_LENGTH_BYTES); return this; }
	public SerialNumber setCrc(int value) { Bits.setBytes(value, msg.buffer, index() + SERIAL_NUMBER_LENGTH_BYTES, 2); return this; }

	@Override
	public void toJSON(JSONObject json, Message.JsonSchema schema) {
		if(schema == Message.JsonSchema.WIRELESS_PROTOCOL_L0) {
			json.put("serialNumber", serialNumber());
			json.put("crc", crc());
		}
	}

	@Override
	public void fromJSON(JSONObject json, Message.JsonSchema schema) {
		if(schema == Message.JsonSchema.WIRELESS_PROTOCOL_L0) {
			setSerialNumber(json.getString("serialNumber"));
			setCrc(Numbers.parseInt(json.get("crc")));
		}
	}
}
