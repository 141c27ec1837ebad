/*
 * Wraps a DEVICE_SETTING message whose one payload byte SettingPayload reads and writes in place,
 * as hex "data" in JSON.
 */
package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

/**
 * The test mode (1).
 */
@SettingPayloadLength(length = 1)
public class TestMode extends SettingPayload {

	public TestMode(DeviceSetting msg) {
		super(msg);
	}
}
