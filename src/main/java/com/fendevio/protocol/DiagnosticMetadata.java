/*
 * Lays out the 20-byte response to a diagnostics-log request as a 4-byte length followed by a
 * 16-byte MD5, and maps both to JSON, the hash as an encoded string. The request's payload
 * annotation gives it no bytes, so FieldMessage does not call putFields or takeFields for it.
 */
package com.fendevio.protocol;

import com.fendevio.core.Bits;
import com.fendevio.core.JSONObject;
import com.fendevio.core.MD5;
import com.fendevio.core.Numbers;

/**
 * A request for the diagnostics log, answered with its length in bytes (4) and MD5 (16).
 */
@RequestPayload(length = 0)
@ResponsePayload(length = DiagnosticMetadata.RESPONSE_PAYLOAD_LENGTH_BYTES)
public class DiagnosticMetadata extends FieldMessage {

	/**
	 * 4 length bytes + MD5.HASH_SIZE_BYTES (16) = 20.
	 */
	public static final int RESPONSE_PAYLOAD_LENGTH_BYTES = 20;

	public DiagnosticMetadata(int type, int delivery) {
		super(type, delivery);
	}

	public DiagnosticMetadata(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}

	public long length() { return Bits.getBytes64(buffer, payloadIndex(), 4); }

	public DiagnosticMetadata setLength(long value) { Bits.setBytes64(value, buffer, payloadIndex(), 4); return this; }
	/**
	 * Copies exactly MD5.HASH_SIZE_BYTES bytes from the start of value into the payload from byte
	 * 4 on.
	 */
	public DiagnosticMetadata setMd5(byte[] value) { Bits.copyBytes(buffer, payloadIndex() + 4, value, 0, MD5.HASH_SIZE_BYTES); return this; }

	@Override
	protected void putFields(JSONObject obj) {
		obj.put("length", length());
		obj.put("md5", Bits.encode(buffer, payloadIndex() + 4, MD5.HASH_SIZE_BYTES));
	}

	@Override
	protected void takeFields(JSONObject obj) {
		setLength(Numbers.parseLong(obj.get("length")));
		setMd5(Bits.decode(obj.getString("md5")));
	}
}
