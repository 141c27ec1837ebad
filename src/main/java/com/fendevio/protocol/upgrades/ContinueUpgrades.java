/*
 * Gives the one-byte upgrade payload that says whether the sender has more upgrades to negotiate,
 * shown in JSON under the key "continueUpgrades".
 */
package com.fendevio.protocol.upgrades;

import com.fendevio.protocol.ProtocolUpgrade;

/**
 * Whether the sender has more upgrades to negotiate (1, 0 or 1).
 */
@UpgradePayloadLength(length = 1)
public class ContinueUpgrades extends UpgradePayload {

	public ContinueUpgrades(ProtocolUpgrade msg) {
		super(msg);
	}

	@Override
	protected String key() {
		return "continueUpgrades";
	}

	/**
	 * Any non-zero byte counts as true, not just 1.
	 */
	public boolean continueUpgrades() { return value() != 0; }

	public ContinueUpgrades setContinueUpgrades(boolean value) { setValue(value ? 1 : 0); return this; }
}
