/*
 * Lays out a 25-byte firmware announcement as component, packed version, length and MD5 at payload
 * offsets 0, 1, 5 and 9, and maps them to JSON. Each field has a getter and a chaining setter. The
 * JSON version carries the packed number together with its VersionNumbers.format text, and the MD5
 * travels as an encoded string.
 */
package com.fendevio.protocol;

import com.fendevio.core.Bits;
import com.fendevio.core.JSONObject;
import com.fendevio.core.MD5;
import com.fendevio.core.Numbers;
import com.fendevio.core.VersionNumbers;

import java.util.Arrays;

/**
 * Announces firmware: component (1), packed version (4), length in bytes (4) and MD5 (16).
 */
@NotificationPayload(length = NewFirmwareMetadata.PAYLOAD_LENGTH_BYTES)
public class NewFirmwareMetadata extends FieldMessage {

	/**
	 * 1 + 4 + 4 + MD5.HASH_SIZE_BYTES (16) = 25.
	 */
	public static final int PAYLOAD_LENGTH_BYTES = 25;

	public static class Length {
		/**
		 * The largest value the 4-byte length field holds: 4294967295.
		 */
		public static final long MAX_VALUE = 0xffffffffL;
	}

	public NewFirmwareMetadata() {
		this(MessageDelivery.NOTIFICATION);
	}

	public NewFirmwareMetadata(int delivery) {
		this(MessageType.NEW_FIRMWARE_METADATA.intValue(), delivery);
	}

	public NewFirmwareMetadata(int type, int delivery) {
		super(type, delivery);
	}

	public NewFirmwareMetadata(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}

	public int component() { return Bits.I8(buffer[payloadIndex()]); }
	public int version() { return Bits.getBytes(buffer, payloadIndex() + 1, 4); }
	public long length() { return Bits.getBytes64(buffer, payloadIndex() + 5, 4); }
	/**
	 * Returns a 16-byte copy, so changing the array does not touch the message buffer.
	 */
	public byte[] md5() { return Arrays.copyOfRange(buffer, payloadIndex() + 9, payloadIndex() + 9 + MD5.HASH_SIZE_BYTES); }

	public NewFirmwareMetadata setComponent(int value) { buffer[payloadIndex()] = Bits.U8(value); return this; }
	public NewFirmwareMetadata setVersion(int value) { Bits.setBytes(value, buffer, payloadIndex() + 1, 4); return this; }
	public NewFirmwareMetadata setLength(long value) { Bits.setBytes64(value, buffer, payloadIndex() + 5, 4); return this; }
	public NewFirmwareMetadata setMd5(byte[] value) { Bits.copyBytes(buffer, payloadIndex() + 9, value, 0, MD5.HASH_SIZE_BYTES); return this; }

	@Override
	protected void putFields(JSONObject obj) {
		obj.put("component", component());
		obj.put("version", version(), VersionNumbers.format(version()));
		obj.put("length", length());
		obj.put("md5", Bits.encode(md5(), 0, MD5.HASH_SIZE_BYTES));
	}

	@Override
	protected void takeFields(JSONObject obj) {
		setComponent(Numbers.parseInt(obj.get("component")));
		// Cast from a long so a packed version above Integer.MAX_VALUE keeps its low 32 bits.
		setVersion((int)Numbers.parseLong(obj.get("version")));
		setLength(Numbers.parseLong(obj.get("length")));
		setMd5(Bits.decode(obj.getString("md5")));
	}
}
