package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

/**
 * Which calibration results to read: segment (1).
 */
@SettingPayloadLength(length = 1)
public class CalibrationSegment extends SettingPayload {

	public CalibrationSegment(DeviceSetting msg) {
		super(msg);
	}
}
