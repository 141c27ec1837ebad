/*
 * Gives the two-byte upgrade payload that names the sender's protocol version, shown in JSON under
 * "protocolVersion".
 */
package com.fendevio.protocol.upgrades;

import com.fendevio.protocol.ProtocolUpgrade;

/**
 * The protocol version the sender speaks (2).
 */
@UpgradePayloadLength(length = 2)
public class ProtocolVersion extends UpgradePayload {

	public ProtocolVersion(ProtocolUpgrade msg) {
		super(msg);
	}

	@Override
	protected String key() {
		return "protocolVersion";
	}

	/**
	 * The value is narrowed to int; two bytes always fit.
	 */
	public int protocolVersion() { return (int)value(); }

	public ProtocolVersion setProtocolVersion(int value) { setValue(value); return this; }
}
