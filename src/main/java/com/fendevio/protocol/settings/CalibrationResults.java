package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

/**
 * A segment of calibration results: segment (1) and 32 data bytes.
 */
@SettingPayloadLength(length = 33)
public class CalibrationResults extends SettingPayload {

	public CalibrationResults(DeviceSetting msg) {
		super(msg);
	}
}
