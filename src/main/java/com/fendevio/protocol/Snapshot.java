/*
 * Wraps a notification whose 8-byte payload is a single timestamp t, read and written in place in
 * the message buffer at the payload index. toJSON and fromJSON map t to "time" under the
 * web-service schema and to "t" under any other schema.
 */
package com.fendevio.protocol;

import com.fendevio.core.Bits;
import com.fendevio.core.JSONObject;
import com.fendevio.core.Numbers;

/**
 * Asks the peer to take a snapshot of the board as of time t. Payload: t in epoch milliseconds
 * (8).
 */
@NotificationPayload(length = Snapshot.PAYLOAD_LENGTH_BYTES)
public class Snapshot extends Message {

	/**
	 * The 8 bytes are the whole payload, all of it t.
	 */
	public static final int PAYLOAD_LENGTH_BYTES = 8;

	public Snapshot() {
		this(MessageType.SNAPSHOT.intValue(), MessageDelivery.NOTIFICATION);
	}

	public Snapshot(int type, int delivery) {
		super(type, delivery);
	}

	public Snapshot(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}

	public long t() { return Bits.getBytes64(buffer, payloadIndex(), 8); }

	public Snapshot setT(long value) { Bits.setBytes64(value, buffer, payloadIndex(), 8); return this; }

	@Override
	protected JSONObject toJSON(JSONObject obj, JsonSchema schema) {
		// Other deliveries carry no t: the wireless schema passes the object through untouched,
		// and every other schema returns null.
		if(delivery() != MessageDelivery.NOTIFICATION) {
			return schema == JsonSchema.WIRELESS_PROTOCOL_L0 ? obj : null;
		}
		if(schema == JsonSchema.WEB_SERVICE_PROTOCOL_V1) {
			obj.put("type", JsonSchema.WEB_SERVICE_PROTOCOL_V1.SNAPSHOT);
			obj.put("time", t());
		}
		else {
			obj.put("t", t());
		}
		return obj;
	}

	@Override
	protected Message fromJSON(JSONObject obj, JsonSchema schema) {
		if(delivery() != MessageDelivery.NOTIFICATION) {
			return schema == JsonSchema.WIRELESS_PROTOCOL_L0 ? this : null;
		}
		// The key is chosen the same way as in toJSON, so "time" or "t" read back what was
		// written.
		return setT(Numbers.parseLong(obj.get(schema == JsonSchema.WEB_SERVICE_PROTOCOL_V1 ? "time" : "t")));
	}
}
