/*
 * Wraps a notification that describes a board's visible rectangle. The payload holds a flags byte
 * with follow and tether bits, four 4-byte signed edges and an 8-byte timestamp, all read and
 * written in place. The private edge and setEdge helpers index the edges 0 to 3, and the public
 * getters and setters for left, top, right and bottom go through them. putFields and takeFields
 * move the edges through putInts and takeInts under the EDGES names, then handle the flags and the
 * timestamp by key.
 */
package com.fendevio.protocol;

import com.fendevio.core.Bits;
import com.fendevio.core.Booleans;
import com.fendevio.core.JSONObject;
import com.fendevio.core.Numbers;

/**
 * The visible rectangle of a board in board units. Payload: flags (1: follow, tether), left, top,
 * right and bottom (4 each, signed) and a timestamp in epoch milliseconds (8).
 */
@NotificationPayload(length = Viewport.PAYLOAD_LENGTH_BYTES)
public class Viewport extends FieldMessage {

	/**
	 * 1 flags + 4 edges × 4 bytes + 8 timestamp = 25 bytes.
	 */
	public static final int PAYLOAD_LENGTH_BYTES = 25;

	private static final int FOLLOW_BIT = 7;
	private static final int TETHER_BIT = 6;
	/**
	 * The order matches the edge indices 0 to 3 used by the accessors, so each JSON key pairs with
	 * the right 4 bytes.
	 */
	private static final String[] EDGES = { "left", "top", "right", "bottom" };

	public Viewport() {
		this(MessageType.VIEWPORT.intValue(), MessageDelivery.NOTIFICATION);
	}

	public Viewport(int type, int delivery) {
		super(type, delivery);
	}

	public Viewport(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}

	/**
	 * Edge i starts after the flags byte at 1 + 4i; for example, i = 2 (right) is at
	 * payloadIndex() + 9.
	 */
	private int edge(int i) { return Bits.getBytes(buffer, payloadIndex() + 1 + 4 * i, 4); }
	private Viewport setEdge(int i, int value) { Bits.setBytes(value, buffer, payloadIndex() + 1 + 4 * i, 4); return this; }

	public int left() { return edge(0); }
	public int top() { return edge(1); }
	public int right() { return edge(2); }
	public int bottom() { return edge(3); }
	public boolean follow() { return flag(FOLLOW_BIT); }
	public boolean tether() { return flag(TETHER_BIT); }
	/**
	 * The timestamp follows the last edge, at 1 + 4 × 4 = 17.
	 */
	public long timestamp() { return Bits.getBytes64(buffer, payloadIndex() + 17, 8); }

	public Viewport setLeft(int value) { return setEdge(0, value); }
	public Viewport setTop(int value) { return setEdge(1, value); }
	public Viewport setRight(int value) { return setEdge(2, value); }
	public Viewport setBottom(int value) { return setEdge(3, value); }
	public Viewport setFollow(boolean value) { setFlag(FOLLOW_BIT, value); return this; }
	public Viewport setTether(boolean value) { setFlag(TETHER_BIT, value); return this; }
	public Viewport setTimestamp(long value) { Bits.setBytes64(value, buffer, payloadIndex() + 17, 8); return this; }

	public Viewport setRect(int left, int top, int right, int bottom) {
		// Each setter returns this, so the four writes chain; the flags and timestamp are left as
		// they were.
		return setLeft(left).setTop(top).setRight(right).setBottom(bottom);
	}

	@Override
	protected void putFields(JSONObject obj) {
		// The 1 matches the payload offset where edge 0 is read, just past the flags byte.
		putInts(obj, EDGES, 1);
		obj.put("follow", follow());
		obj.put("tether", tether());
		obj.put("timestamp", timestamp());
	}

	@Override
	protected void takeFields(JSONObject obj) {
		takeInts(obj, EDGES, 1);
		setFollow(Booleans.parse(obj.get("follow")));
		setTether(Booleans.parse(obj.get("tether")));
		setTimestamp(Numbers.parseLong(obj.get("timestamp")));
	}
}
