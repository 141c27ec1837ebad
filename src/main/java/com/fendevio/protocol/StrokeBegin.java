/*
 * Wraps the notification that starts a contact's stroke; its fields sit at fixed offsets after the
 * contact number byte that ContactInkMessage handles. putFields and takeFields fill in the JSON
 * for two schemas. The wireless schema keeps the raw object kind, the full ARGB and t, adding a
 * readable label for the first two. The web-service schema folds the kind into a stroke type and
 * the colour into an RGB string. Both schemas carry x, y and nibSize.
 */
package com.fendevio.protocol;

import com.fendevio.core.Bits;
import com.fendevio.core.JSONObject;
import com.fendevio.core.Numbers;

import java.util.Locale;

/**
 * Starts a stroke of a contact at an absolute point in board units. Payload: contact number (1),
 * object kind (1), nib size (2), x and y (2 each, signed), ARGB colour (4) and the time t in epoch
 * milliseconds (8).
 */
@NotificationPayload(length = StrokeBegin.PAYLOAD_LENGTH_BYTES)
@RejectionPayload(length = ContactInkMessage.CONTACT_NUMBER_LENGTH_BYTES, variable = true)
public class StrokeBegin extends ContactInkMessage {

	/**
	 * 1 contact + 1 kind + 2 nib + 2 x + 2 y + 4 argb + 8 t = 20 bytes.
	 */
	public static final int PAYLOAD_LENGTH_BYTES = 20;

	/** Object kinds: 0 erases, every other kind is a pen. */
	public static class ObjectKind {
		public static final int ERASER = 0;

		public static boolean isPen(int objectKind) {
			return objectKind != ERASER;
		}
	}

	public StrokeBegin() {
		this(MessageType.STROKE_BEGIN.intValue(), MessageDelivery.NOTIFICATION);
	}

	public StrokeBegin(int type, int delivery) {
		super(type, delivery);
	}

	public StrokeBegin(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}

	public int objectKind() { return Bits.I8(buffer[payloadIndex() + 1]); }
	public int nibSize() { return Bits.getBytes(buffer, payloadIndex() + 2, 2); }
	/**
	 * The short cast sign-extends, so 0xFFFF reads as -1 rather than 65535; y works the same way.
	 */
	public int x() { return (short)Bits.getBytes(buffer, payloadIndex() + 4, 2); }
	public int y() { return (short)Bits.getBytes(buffer, payloadIndex() + 6, 2); }
	public int argb() { return Bits.getBytes(buffer, payloadIndex() + 8, 4); }
	public long t() { return Bits.getBytes64(buffer, payloadIndex() + 12, 8); }

	public StrokeBegin setObjectKind(int value) { buffer[payloadIndex() + 1] = Bits.U8(value); return this; }
	public StrokeBegin setNibSize(int value) { Bits.setBytes(value, buffer, payloadIndex() + 2, 2); return this; }
	public StrokeBegin setX(int value) { Bits.setBytes(value, buffer, payloadIndex() + 4, 2); return this; }
	public StrokeBegin setY(int value) { Bits.setBytes(value, buffer, payloadIndex() + 6, 2); return this; }
	public StrokeBegin setArgb(int value) { Bits.setBytes(value, buffer, payloadIndex() + 8, 4); return this; }
	public StrokeBegin setT(long value) { Bits.setBytes64(value, buffer, payloadIndex() + 12, 8); return this; }

	@Override
	protected void putFields(JSONObject obj, JsonSchema schema) {
		if(schema == JsonSchema.WIRELESS_PROTOCOL_L0) {
			obj.put("objectKind", objectKind(), ObjectKind.isPen(objectKind()) ? "pen" : "eraser");
			// Lower-case 8 hex digits with alpha, so 0xFF0000FF prints as "#ff0000ff".
			obj.put("argb", argb(), String.format(Locale.ROOT, "#%08x", argb()));
			obj.put("t", t());
		}
		else {
			obj.put("type", ObjectKind.isPen(objectKind()) ? JsonSchema.WEB_SERVICE_PROTOCOL_V1.INK_STROKE : JsonSchema.WEB_SERVICE_PROTOCOL_V1.ERASE_STROKE);
			obj.put("time", t());
			// A zero ARGB writes no colour key at all. A non-zero one drops alpha, so 0x80FF0000
			// prints as "#FF0000".
			if(argb() != 0) {
				obj.put("color", String.format(Locale.ROOT, "#%06X", argb() & 0xffffff));
			}
		}
		obj.put("x", x());
		obj.put("y", y());
		obj.put("nibSize", nibSize());
	}

	/** The web-service schema's erase and clear-board strokes erase; its ink strokes get pen kind 1. */
	@Override
	protected void takeFields(JSONObject obj, JsonSchema schema) {
		if(schema == JsonSchema.WIRELESS_PROTOCOL_L0) {
			setObjectKind(Numbers.parseInt(obj.get("objectKind")));
			setArgb((int)Numbers.parseLong(obj.get("argb")));
			setT(Numbers.parseLong(obj.get("t")));
		}
		else {
			// Any type other than INK_STROKE, not just erase or clear-board, becomes the eraser
			// kind.
			setObjectKind(Numbers.parseInt(obj.get("type")) == JsonSchema.WEB_SERVICE_PROTOCOL_V1.INK_STROKE ? 1 : ObjectKind.ERASER);
			setT(Numbers.parseLong(obj.get("time")));
			if(obj.has("color")) {
				// substring(1) drops the leading '#', and alpha is forced opaque, so "#FF0000"
				// becomes 0xFFFF0000. With no colour key, argb keeps whatever the buffer already
				// held.
				setArgb(0xff000000 | Integer.parseInt(obj.getString("color").substring(1), 16));
			}
		}
		setX(Numbers.parseInt(obj.get("x")));
		setY(Numbers.parseInt(obj.get("y")));
		// A missing nibSize is written as 0.
		setNibSize(obj.has("nibSize") ? Numbers.parseInt(obj.get("nibSize")) : 0);
	}
}
