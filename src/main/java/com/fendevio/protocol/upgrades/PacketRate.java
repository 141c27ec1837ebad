/*
 * Gives the two-byte upgrade payload that proposes or accepts a packet rate, shown in JSON under
 * "packetsPerSecond".
 */
package com.fendevio.protocol.upgrades;

import com.fendevio.protocol.ProtocolUpgrade;

/**
 * Packets per second the sender proposes or accepts (2).
 */
@UpgradePayloadLength(length = 2)
public class PacketRate extends UpgradePayload {

	public PacketRate(ProtocolUpgrade msg) {
		super(msg);
	}

	@Override
	protected String key() {
		return "packetsPerSecond";
	}

	/**
	 * The value is narrowed to int; two bytes always fit.
	 */
	public int packetsPerSecond() { return (int)value(); }

	public PacketRate setPacketsPerSecond(int value) { setValue(value); return this; }
}
