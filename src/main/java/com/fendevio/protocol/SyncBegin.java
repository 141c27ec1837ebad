/*
 * Wraps the message that opens a sync, as a request or a response, using the FieldMessage field
 * table. fields() lays out a flags byte, two 7-byte timestamps and a trailing variable-length
 * title. The flags byte also records whether the oldest timestamp is present. Fixed fields are
 * read and written in place at their offsets. setTitle rebuilds the payload, growing it for a
 * title or cutting it back to the 15 fixed bytes when there is none. putFields and takeFields map
 * every field to JSON by name, omitting the absent oldest timestamp and title.
 */
package com.fendevio.protocol;

import com.fendevio.core.Bits;
import com.fendevio.core.Booleans;
import com.fendevio.core.JSONObject;
import com.fendevio.core.Numbers;
import com.fendevio.core.UTF8;

/**
 * Opens a sync. Payload: flags (1: compressed, first sync since power reset, snapshots enabled,
 * oldest present), the oldest and newest timestamps in epoch milliseconds (7 each) and an optional
 * variable-length UTF-8 title.
 */
@RequestPayload(length = SyncBegin.FIXED_PAYLOAD_LENGTH_BYTES, variable = true)
@ResponsePayload(length = SyncBegin.FIXED_PAYLOAD_LENGTH_BYTES, variable = true)
public class SyncBegin extends FieldMessage {

	/**
	 * 1 flags byte + 7 oldest + 7 newest = 15 bytes, before any title.
	 */
	public static final int FIXED_PAYLOAD_LENGTH_BYTES = 15;

	/**
	 * These are bit positions within the single flags byte at payload offset 0.
	 */
	private static final int COMPRESSED_BIT = 7;
	private static final int FIRST_SYNC_BIT = 6;
	private static final int SNAPSHOTS_BIT = 5;
	private static final int OLDEST_PRESENT_BIT = 4;

	public static class FirstSyncSincePowerReset {
		/** The flag new syncs report: true until something records that a sync has happened. */
		public static boolean DEFAULT = true;
	}

	public SyncBegin(int delivery) {
		this(MessageType.SYNC_BEGIN.intValue(), delivery);
	}

	public SyncBegin(int type, int delivery) {
		super(type, delivery);
	}

	public SyncBegin(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}

	@Override
	protected void fields(Message.Fields fields) {
		// Each field starts where the one passed to it ends: flags at 0, oldest at 1, newest at 8,
		// and the title at 15 running to the end of the payload.
		Field flags = new Field("flags", 0, 1);
		Field oldest = new Field("oldest", flags, 7);
		Field newest = new Field("newest", oldest, 7);
		fields.put(flags).put(oldest).put(newest).put(new Field("title", newest));
	}

	public boolean compressed() { return flag(COMPRESSED_BIT); }
	public boolean firstSyncSincePowerReset() { return flag(FIRST_SYNC_BIT); }
	public boolean enableSnapshots() { return flag(SNAPSHOTS_BIT); }

	public SyncBegin setCompressed(boolean value) { setFlag(COMPRESSED_BIT, value); return this; }
	public SyncBegin setFirstSyncSincePowerReset(boolean value) { setFlag(FIRST_SYNC_BIT, value); return this; }
	public SyncBegin setEnableSnapshots(boolean value) { setFlag(SNAPSHOTS_BIT, value); return this; }

	/** The oldest timestamp the sync covers, or null when the sender gave none. */
	public Long since() {
		// The 7 bytes at offset 1 are ignored unless the oldest-present flag is set, so a stored
		// zero with the flag clear still reads as null.
		return flag(OLDEST_PRESENT_BIT) ? Bits.getBytes64(buffer, payloadIndex() + 1, 7) : null;
	}

	public long newest() {
		return Bits.getBytes64(buffer, payloadIndex() + 8, 7);
	}

	public SyncBegin setOldest(Long value) {
		// Null writes zeros and clears the presence flag, so since() then returns null instead of
		// 0.
		Bits.setBytes64(value != null ? value : 0, buffer, payloadIndex() + 1, 7);
		setFlag(OLDEST_PRESENT_BIT, value != null);
		return this;
	}

	public SyncBegin setNewest(long value) {
		Bits.setBytes64(value, buffer, payloadIndex() + 8, 7);
		return this;
	}

	/** The title, or null when the payload has none. */
	public String title() {
		Field title = field("title");
		// The text starts at the title field's content offset within the payload, and
		// contentLength bytes are decoded.
		return title.present ? UTF8.decode(buffer, payloadIndex() + title.start + title.contentOffset, title.contentLength) : null;
	}

	/** Sets the title; null removes it. */
	public SyncBegin setTitle(String value) {
		// A title is spliced into a copy of the payload through the title field. A null title
		// leaves the copy unchanged, and the length argument then cuts it back to the 15 fixed
		// bytes.
		byte[] payload = value != null ? field("title").edit(payload(), UTF8.encode(value)) : payload();
		setPayload(payload, 0, value != null ? payload.length : FIXED_PAYLOAD_LENGTH_BYTES, true);
		return this;
	}

	@Override
	protected void putFields(JSONObject obj) {
		obj.put("compressed", compressed());
		obj.put("firstSyncSincePowerReset", firstSyncSincePowerReset());
		obj.put("enableSnapshots", enableSnapshots());
		// The key is omitted when no oldest timestamp is present, and takeFields reads its absence
		// back as null.
		if(since() != null) {
			obj.put("oldest", since());
		}
		obj.put("newest", newest());
		if(title() != null) {
			obj.put("title", title());
		}
	}

	@Override
	protected void takeFields(JSONObject obj) {
		setCompressed(Booleans.parse(obj.get("compressed")));
		setFirstSyncSincePowerReset(Booleans.parse(obj.get("firstSyncSincePowerReset")));
		setEnableSnapshots(Booleans.parse(obj.get("enableSnapshots")));
		setOldest(obj.has("oldest") ? (Long)Numbers.parseLong(obj.get("oldest")) : null);
		setNewest(Numbers.parseLong(obj.get("newest")));
		// A missing title key removes any existing title and shrinks the payload to its fixed
		// length.
		setTitle(obj.has("title") ? obj.getString("title") : null);
	}
}
