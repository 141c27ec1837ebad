package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

/**
 * Full calibration status (1) and progress in percent (1).
 */
@SettingPayloadLength(length = 2)
public class FullCalibrationStatus extends SettingPayload {

	public FullCalibrationStatus(DeviceSetting msg) {
		super(msg);
	}
}
