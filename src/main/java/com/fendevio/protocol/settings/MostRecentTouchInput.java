/*
 * Views a ten-byte touch report inside a device setting message and reads or writes each field in
 * place in the message buffer. The fields are an event id, a touch kind, an icon code, X, Y and
 * radius. Under WIRELESS_PROTOCOL_L0, toJSON pairs each raw value with readable text: the id as
 * hex, the kind through TouchInputKind, the icon through IlluminatedIcon.IconKind, and the
 * distances as millimetres. fromJSON writes back only the keys that are present. The nested
 * classes record each field's byte offset and bit width, matching the offsets that the accessors
 * hard-code.
 */
package com.fendevio.protocol.settings;

import com.fendevio.core.Bits;
import com.fendevio.core.JSONObject;
import com.fendevio.protocol.DeviceSetting;
import com.fendevio.protocol.Message;

/**
 * RO Class for device parameter - Most Recent Touch input.
 */
@SettingPayloadLength(length = MostRecentTouchInput.PAYLOAD_LENGTH_BYTES)
public class MostRecentTouchInput extends SettingPayload {

	/**
	 * The sum of the field widths: 2 (event id) + 1 (kind) + 1 (icon) + 2 (x) + 2 (y) + 2 (radius)
	 * = 10 bytes.
	 */
	public static final int PAYLOAD_LENGTH_BYTES = 10;

	public MostRecentTouchInput(DeviceSetting msg) {
		super(msg);
	}

	public int eventId() {
		// Every field is addressed as payloadIndex() + 2 + its FIELD_OFFSET_BYTES, so changing a
		// nested offset constant does not move the accessor.
		return Bits.getBytes(msg.buffer, msg.payloadIndex() + 2 + 0, 2);
	}

	public MostRecentTouchInput setEventId(int newValue) {
		Bits.setBytes(newValue, msg.buffer, msg.payloadIndex() + 2 + 0, 2);
		return this;
	}

	public int kind() {
		return Bits.getBytes(msg.buffer, msg.payloadIndex() + 2 + 2, 1);
	}

	public MostRecentTouchInput setKind(int newValue) {
		Bits.setBytes(newValue, msg.buffer, msg.payloadIndex() + 2 + 2, 1);
		return this;
	}

	public int icon() {
		// The byte holds a code from IlluminatedIcon.IconKind, not a code of its own.
		return Bits.getBytes(msg.buffer, msg.payloadIndex() + 2 + 3, 1);
	}

	public MostRecentTouchInput setIcon(int newValue) {
		Bits.setBytes(newValue, msg.buffer, msg.payloadIndex() + 2 + 3, 1);
		return this;
	}

	public int x() {
		return Bits.getBytes(msg.buffer, msg.payloadIndex() + 2 + 4, 2);
	}

	public MostRecentTouchInput setX(int newValue) {
		Bits.setBytes(newValue, msg.buffer, msg.payloadIndex() + 2 + 4, 2);
		return this;
	}

	public int y() {
		return Bits.getBytes(msg.buffer, msg.payloadIndex() + 2 + 6, 2);
	}

	public MostRecentTouchInput setY(int newValue) {
		Bits.setBytes(newValue, msg.buffer, msg.payloadIndex() + 2 + 6, 2);
		return this;
	}

	public int radius() {
		return Bits.getBytes(msg.buffer, msg.payloadIndex() + 2 + 8, 2);
	}

	public MostRecentTouchInput setRadius(int newValue) {
		Bits.setBytes(newValue, msg.buffer, msg.payloadIndex() + 2 + 8, 2);
		return this;
	}

	@Override
	public void toJSON(JSONObject json, Message.JsonSchema schema) {
		if(schema == Message.JsonSchema.WIRELESS_PROTOCOL_L0) {
			// The id is shown as four hex digits, for example 258 gives "0x0102".
			json.put("eventId", eventId(), String.format(java.util.Locale.ROOT, "0x%04x", eventId()));
			json.put("kind", kind(), TouchInputKind.toString(kind()));
			json.put("icon", icon(), IlluminatedIcon.IconKind.toString(icon()));
			// The raw value is taken as tenths of a millimetre, so a stored 125 is shown as "12.5
			// mm".
			json.put("x", x(), String.format(java.util.Locale.ROOT, "%s mm", com.fendevio.core.Numbers.toString(x()/10.0)));
			json.put("y", y(), String.format(java.util.Locale.ROOT, "%s mm", com.fendevio.core.Numbers.toString(y()/10.0)));
			json.put("radius", radius(), String.format(java.util.Locale.ROOT, "%s mm", com.fendevio.core.Numbers.toString(radius()/10.0)));
		}
	
	}

	@Override
	public void fromJSON(JSONObject json, Message.JsonSchema schema) {
		if(schema == Message.JsonSchema.WIRELESS_PROTOCOL_L0) {
			if(json.has("eventId")) {
				// Each key is parsed as an integer and stored as it stands, so the JSON number is
				// the raw buffer value and is not scaled from millimetres.
				setEventId(com.fendevio.core.Numbers.parseInt(json.get("eventId")));
			}
			if(json.has("kind")) {
				// Names and "UNKNOWN_..._0x" forms are accepted here as well as numbers, through
				// TouchInputKind.valueOf.
				setKind(MostRecentTouchInput.TouchInputKind.valueOf(json.get("kind")));
			}
			if(json.has("icon")) {
				setIcon(IlluminatedIcon.IconKind.valueOf(json.get("icon")));
			}
			if(json.has("x")) {
				setX(com.fendevio.core.Numbers.parseInt(json.get("x")));
			}
			if(json.has("y")) {
				setY(com.fendevio.core.Numbers.parseInt(json.get("y")));
			}
			if(json.has("radius")) {
				setRadius(com.fendevio.core.Numbers.parseInt(json.get("radius")));
			}
		}
	}

	public static class EventId {
		public static final int FIELD_OFFSET_BYTES = 0;
		/**
		 * 65535 is 2^16 - 1, the largest value that fits in the 16-bit field.
		 */
		public static final int MAX_VALUE =  65535;
		public static final int FIELD_LENGTH_BITS = 16;

	}


	public static class Kind {
		public static final int FIELD_OFFSET_BYTES = 2;
		public static final int FIELD_LENGTH_BITS = 8;
	}


	public static class Icon {
		public static final int FIELD_OFFSET_BYTES = 3;
		public static final int FIELD_LENGTH_BITS = 8;
	}


	public static class X {
		public static final int FIELD_OFFSET_BYTES = 4;
		public static final int FIELD_LENGTH_BITS = 16;

	}


	public static class Y {
		public static final int FIELD_OFFSET_BYTES = 6;
		public static final int FIELD_LENGTH_BITS = 16;

	}


	public static class Radius {
		public static final int FIELD_OFFSET_BYTES = 8;
		public static final int FIELD_LENGTH_BITS = 16;

	}


	public static class TouchInputKind {

		public static final int NONE = 0x0;
		public static final int PEN = 0x1;
		public static final int FINGER_ERASER = 0x2;

		public static int[] values() { return new int[]{ NONE, PEN, FINGER_ERASER }; };

		/**
		 * This follows the same steps as IconKind.valueOf. Null gives NONE, and "1" or "pen" gives
		 * PEN. "UNKNOWN_MOST_RECENT_TOUCH_INPUT_KIND_0x7" gives 7, and any other text throws
		 * IllegalArgumentException.
		 */
		public static int valueOf(Object o) {
			if(o == null) {
				return TouchInputKind.NONE;
			} else if(o instanceof Number) {
				return ((Number)o).intValue();
			} else {
				int r = -1;
				try {
					r = (int)Double.parseDouble(o.toString());
				} catch(NumberFormatException nfe) {}
				if(r >= 0) {
					return r;
				} else {
					String str = o.toString().toUpperCase(java.util.Locale.ROOT);
					r = -1;
					switch(str) {
					case "NONE": r = TouchInputKind.NONE;break;
					case "PEN": r = TouchInputKind.PEN;break;
					case "FINGER_ERASER": r = TouchInputKind.FINGER_ERASER;break;
					}
					if(r == -1) {
						java.util.regex.Matcher m = java.util.regex.Pattern.compile("UNKNOWN_MOST_RECENT_TOUCH_INPUT_KIND_0X([0-9A-F]+)").matcher(str);
						if(m.matches()) {
							return Integer.parseInt(m.group(1), 16);
						} else {
							throw new IllegalArgumentException(String.format(java.util.Locale.ROOT, "No known most recent touch input kind \"%s\"", str));
						}
					} else {
						return r;
					}
				}
			}

	}

		public static String toString(int kind) {
			// Codes 0 to 2 have names. Any other code, such as 5, prints as
			// UNKNOWN_MOST_RECENT_TOUCH_INPUT_KIND_0x5.
			return kind == NONE ? "NONE" : kind == PEN ? "PEN" : kind == FINGER_ERASER ? "FINGER_ERASER" :
			String.format(java.util.Locale.ROOT, "UNKNOWN_MOST_RECENT_TOUCH_INPUT_KIND_0x%x", kind);
		}
	}
}
