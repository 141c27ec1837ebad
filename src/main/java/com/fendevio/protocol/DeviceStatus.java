package com.fendevio.protocol;

import com.fendevio.core.Bits;
import com.fendevio.core.JSONObject;
import com.fendevio.core.Numbers;

import java.util.Locale;

/**
 * Reports the general and network status codes and a timestamp. Payload: general status (2),
 * network status (2), timestamp in epoch milliseconds (8). A new notification takes the codes
 * currently held in General.CURRENT and Network.CURRENT.
 */
@NotificationPayload(length = DeviceStatus.PAYLOAD_LENGTH_BYTES)
public class DeviceStatus extends FieldMessage {

	public static final int PAYLOAD_LENGTH_BYTES = 12;

	/**
	 * A status cell holding the last code put into it: 0 idle, 1 advertising, 0x1001 connecting,
	 * 0x3001 connected, 0xffff error.
	 */
	public static class Register {
		private volatile int status;

		public int get() {
			return status;
		}

		public void put(Object source, int status, Throwable cause) {
			this.status = status;
		}
	}

	public static class General {
		public static final Register CURRENT = new Register();
	}

	public static class Network {
		public static final Register CURRENT = new Register();
	}

	public DeviceStatus() {
		this(MessageType.DEVICE_STATUS.intValue(), MessageDelivery.NOTIFICATION);
		setGeneral(General.CURRENT.get());
		setNetwork(Network.CURRENT.get());
	}

	public DeviceStatus(int type, int delivery) {
		super(type, delivery);
	}

	public DeviceStatus(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}

	public int general() { return Bits.getBytes(buffer, payloadIndex(), 2); }
	public int network() { return Bits.getBytes(buffer, payloadIndex() + 2, 2); }
	public long timestamp() { return Bits.getBytes64(buffer, payloadIndex() + 4, 8); }

	public DeviceStatus setGeneral(int value) { Bits.setBytes(value, buffer, payloadIndex(), 2); return this; }
	public DeviceStatus setNetwork(int value) { Bits.setBytes(value, buffer, payloadIndex() + 2, 2); return this; }
	public DeviceStatus setTimestamp(long value) { Bits.setBytes64(value, buffer, payloadIndex() + 4, 8); return this; }

	@Override
	protected void putFields(JSONObject obj) {
		obj.put("general", general(), String.format(Locale.ROOT, "0x%04x", general()));
		obj.put("network", network(), String.format(Locale.ROOT, "0x%04x", network()));
		obj.put("timestamp", timestamp());
	}

	@Override
	protected void takeFields(JSONObject obj) {
		setGeneral(Numbers.parseInt(obj.get("general")));
		setNetwork(Numbers.parseInt(obj.get("network")));
		setTimestamp(Numbers.parseLong(obj.get("timestamp")));
	}
}
