/*
 * Gives the two-byte upgrade payload that proposes or accepts a packet length, shown in JSON under
 * "bytesPerPacket".
 */
package com.fendevio.protocol.upgrades;

import com.fendevio.protocol.ProtocolUpgrade;

/**
 * Bytes per packet the sender proposes or accepts (2).
 */
@UpgradePayloadLength(length = 2)
public class PacketLength extends UpgradePayload {

	public PacketLength(ProtocolUpgrade msg) {
		super(msg);
	}

	@Override
	protected String key() {
		return "bytesPerPacket";
	}

	/**
	 * The value is narrowed to int; two bytes always fit.
	 */
	public int bytesPerPacket() { return (int)value(); }

	public PacketLength setBytesPerPacket(int value) { setValue(value); return this; }
}
