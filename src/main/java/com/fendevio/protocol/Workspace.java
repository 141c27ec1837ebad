/*
 * Wraps a notification whose payload is a workspace's four 4-byte signed extents and nothing else.
 * The getters read them through edge(i), and putFields and takeFields move them to and from JSON
 * under the EDGES names, starting at payload offset 0.
 */
package com.fendevio.protocol;

import com.fendevio.core.Bits;
import com.fendevio.core.JSONObject;

/**
 * The extent of a workspace in board units. Payload: leftmost, topmost, rightmost and bottommost
 * (4 each, signed).
 */
@NotificationPayload(length = Workspace.PAYLOAD_LENGTH_BYTES)
public class Workspace extends FieldMessage {

	/**
	 * Four 4-byte edges with no flags or timestamp: 16 bytes.
	 */
	public static final int PAYLOAD_LENGTH_BYTES = 16;

	private static final String[] EDGES = { "leftmost", "topmost", "rightmost", "bottommost" };

	public Workspace(int type, int delivery) {
		super(type, delivery);
	}

	public Workspace(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}

	/**
	 * Edge i is at 4i with no leading flags byte, for example bottommost (i = 3) at payloadIndex()
	 * + 12.
	 */
	private int edge(int i) { return Bits.getBytes(buffer, payloadIndex() + 4 * i, 4); }

	public int leftmost() { return edge(0); }
	public int topmost() { return edge(1); }
	public int rightmost() { return edge(2); }
	public int bottommost() { return edge(3); }

	@Override
	protected void putFields(JSONObject obj) {
		putInts(obj, EDGES, 0);
	}

	@Override
	protected void takeFields(JSONObject obj) {
		takeInts(obj, EDGES, 0);
	}
}
