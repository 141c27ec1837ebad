/*
 * Gives the 4-byte packed firmware version payload of a DEVICE_SETTING message, kept in JSON as
 * hex data.
 */
package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

/**
 * A packed firmware version (4).
 */
@SettingPayloadLength(length = 4)
public class FirmwareVersion extends SettingPayload {

	public FirmwareVersion(DeviceSetting msg) {
		super(msg);
	}
}
