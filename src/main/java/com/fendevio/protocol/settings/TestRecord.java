package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

/**
 * A recorded test: its result (4) and when it was written, in epoch seconds (4).
 */
@SettingPayloadLength(length = 8)
public class TestRecord extends SettingPayload {

	public TestRecord(DeviceSetting msg) {
		super(msg);
	}
}
