/*
 * Reads and writes the one-byte icon field of an illuminated-icon setting payload directly in the
 * owning message's buffer, so every accessor works on shared bytes rather than a copied value.
 * Under the WIRELESS_PROTOCOL_L0 schema, toJSON emits the raw number with its name from IconKind,
 * and fromJSON accepts either form back through IconKind.valueOf. IconKind holds the known icon
 * codes and converts them to and from text; MostRecentTouchInput reuses it for its own icon byte.
 */
package com.fendevio.protocol.settings;

import com.fendevio.core.Bits;
import com.fendevio.core.JSONObject;
import com.fendevio.protocol.DeviceSetting;
import com.fendevio.protocol.Message;

/**
 * Class for device parameter - Illuminated Icon.
 * @see IlluminatedIconState
 */
@SettingPayloadLength(length = IlluminatedIcon.PAYLOAD_LENGTH_BYTES)
public class IlluminatedIcon extends SettingPayload {

	public static final int PAYLOAD_LENGTH_BYTES = 1;

	public IlluminatedIcon(DeviceSetting msg) {
		super(msg);
	}

	public int icon() {
		// The field sits two bytes past payloadIndex(), plus its own offset of 0 from
		// Icon.FIELD_OFFSET_BYTES.
		return Bits.getBytes(msg.buffer, msg.payloadIndex() + 2 + 0, 1);
	}

	public IlluminatedIcon setIcon(int newValue) {
		Bits.setBytes(newValue, msg.buffer, msg.payloadIndex() + 2 + 0, 1);
		return this;
	}

	@Override
	public void toJSON(JSONObject json, Message.JsonSchema schema) {
		if(schema == Message.JsonSchema.WIRELESS_PROTOCOL_L0) {
			// For any schema other than WIRELESS_PROTOCOL_L0 nothing is written.
			json.put("icon", icon(), IconKind.toString(icon()));
		}
	
	}

	@Override
	public void fromJSON(JSONObject json, Message.JsonSchema schema) {
		if(schema == Message.JsonSchema.WIRELESS_PROTOCOL_L0) {
			if(json.has("icon")) {
				// A missing "icon" key leaves the buffer untouched, and an unparseable name makes
				// valueOf throw before anything is written.
				setIcon(IlluminatedIcon.IconKind.valueOf(json.get("icon")));
			}
		}
	}

	public static class Icon {
		public static final int FIELD_OFFSET_BYTES = 0;
		public static final int FIELD_LENGTH_BITS = 8;
	}

	public static class IconKind {

		public static final int NONE = 0x0;
		public static final int STATUS_ICON = 0x1;
		public static final int BLUETOOTH_ICON = 0x2;
		public static final int USB_ICON = 0x3;
		public static final int SNAPSHOT_ICON = 0x4;

		public static int[] values() { return new int[]{ NONE, STATUS_ICON, BLUETOOTH_ICON, USB_ICON, SNAPSHOT_ICON }; };

		/**
		 * Null maps to NONE, and a Number is truncated with intValue. A numeric string such as
		 * "2.7" parses to 2. Otherwise the upper-cased name is matched, so "usb_icon" gives 3, and
		 * "UNKNOWN_ILLUMINATED_ICON_KIND_0x1f" becomes ..._0X1F and yields 31.
		 */
		public static int valueOf(Object o) {
			if(o == null) {
				return IconKind.NONE;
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
					case "NONE": r = IconKind.NONE;break;
					case "STATUS_ICON": r = IconKind.STATUS_ICON;break;
					case "BLUETOOTH_ICON": r = IconKind.BLUETOOTH_ICON;break;
					case "USB_ICON": r = IconKind.USB_ICON;break;
					case "SNAPSHOT_ICON": r = IconKind.SNAPSHOT_ICON;break;
					}
					if(r == -1) {
						java.util.regex.Matcher m = java.util.regex.Pattern.compile("UNKNOWN_ILLUMINATED_ICON_KIND_0X([0-9A-F]+)").matcher(str);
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
			// Codes with no name print as lowercase hex, for example 9 gives
			// UNKNOWN_ILLUMINATED_ICON_KIND_0x9, which valueOf parses back after upper-casing.
			return kind == NONE ? "NONE" : kind == SNAPSHOT_ICON ? "SNAPSHOT_ICON" : kind == USB_ICON ? "USB_ICON" :
			kind == STATUS_ICON ? "STATUS_ICON" : kind == BLUETOOTH_ICON ? "BLUETOOTH_ICON" : 
			String.format(java.util.Locale.ROOT, "UNKNOWN_ILLUMINATED_ICON_KIND_0x%x", kind);
		}
	}
}
