/*
 * Gives the one-byte full calibration command payload of a DEVICE_SETTING message, kept in JSON as
 * hex data.
 */
package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

/**
 * A full calibration command (1).
 */
@SettingPayloadLength(length = 1)
public class FullCalibration extends SettingPayload {

	public FullCalibration(DeviceSetting msg) {
		super(msg);
	}
}
