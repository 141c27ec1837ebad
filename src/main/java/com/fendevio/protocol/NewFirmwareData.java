/*
 * Gives one message two payload shapes by delivery: a request holds a 13-byte range description at
 * fixed offsets, while a response is raw file bytes handled by DataMessage. putFields and
 * takeFields branch on the same delivery test. A request is shown as its four fields, and any
 * other delivery as DataMessage's hex data.
 */
package com.fendevio.protocol;

import com.fendevio.core.Bits;
import com.fendevio.core.JSONObject;
import com.fendevio.core.Numbers;

/**
 * Streams firmware. A request asks for a range: component (1), packed version (4), offset (4) and
 * length (4). A response carries a chunk of the file as its whole variable-length payload.
 */
@RequestPayload(length = NewFirmwareData.REQUEST_PAYLOAD_LENGTH_BYTES)
@ResponsePayload(length = 0, variable = true)
public class NewFirmwareData extends DataMessage {

	/**
	 * Component 1 + version 4 + offset 4 + length 4 = 13, at payload bytes 0, 1, 5 and 9.
	 */
	public static final int REQUEST_PAYLOAD_LENGTH_BYTES = 13;

	public NewFirmwareData(int delivery) {
		this(MessageType.NEW_FIRMWARE_DATA.intValue(), delivery);
	}

	public NewFirmwareData(int type, int delivery) {
		super(type, delivery);
	}

	public NewFirmwareData(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}

	/**
	 * These fixed offsets describe the request layout only; on a response the same bytes are file
	 * data.
	 */
	public int component() { return Bits.I8(buffer[payloadIndex()]); }
	public int version() { return Bits.getBytes(buffer, payloadIndex() + 1, 4); }
	public long offset() { return Bits.getBytes64(buffer, payloadIndex() + 5, 4); }
	public long length() { return Bits.getBytes64(buffer, payloadIndex() + 9, 4); }

	public NewFirmwareData setComponent(int value) { buffer[payloadIndex()] = Bits.U8(value); return this; }
	public NewFirmwareData setVersion(int value) { Bits.setBytes(value, buffer, payloadIndex() + 1, 4); return this; }
	public NewFirmwareData setOffset(long value) { Bits.setBytes64(value, buffer, payloadIndex() + 5, 4); return this; }
	public NewFirmwareData setLength(long value) { Bits.setBytes64(value, buffer, payloadIndex() + 9, 4); return this; }

	@Override
	protected void putFields(JSONObject obj) {
		if(delivery() != MessageDelivery.REQUEST) {
			super.putFields(obj);
			return;
		}
		obj.put("component", component());
		obj.put("version", version());
		obj.put("offset", offset());
		obj.put("length", length());
	}

	@Override
	protected void takeFields(JSONObject obj) {
		if(delivery() != MessageDelivery.REQUEST) {
			super.takeFields(obj);
			return;
		}
		setComponent(Numbers.parseInt(obj.get("component")));
		// Parsed as a long and cast, so a version above Integer.MAX_VALUE keeps its low 32 bits:
		// 4294967295 becomes the int -1.
		setVersion((int)Numbers.parseLong(obj.get("version")));
		setOffset(Numbers.parseLong(obj.get("offset")));
		setLength(Numbers.parseLong(obj.get("length")));
	}
}
