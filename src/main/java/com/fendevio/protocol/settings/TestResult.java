package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

/**
 * A test result to record (4).
 */
@SettingPayloadLength(length = 4)
public class TestResult extends SettingPayload {

	public TestResult(DeviceSetting msg) {
		super(msg);
	}
}
