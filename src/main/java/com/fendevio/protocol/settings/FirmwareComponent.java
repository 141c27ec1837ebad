package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

/**
 * A firmware component (1) and its packed version (4).
 */
@SettingPayloadLength(length = 5)
public class FirmwareComponent extends SettingPayload {

	public FirmwareComponent(DeviceSetting msg) {
		super(msg);
	}
}
