package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

/**
 * A segment of camera data: camera (1), segment (2) and 64 data bytes.
 */
@SettingPayloadLength(length = 67)
public class CameraData extends SettingPayload {

	public CameraData(DeviceSetting msg) {
		super(msg);
	}
}
