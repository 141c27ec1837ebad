package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

/**
 * The camera configuration: camera count (2), image width (2), image height (2) and frame rate (2).
 */
@SettingPayloadLength(length = 8)
public class CameraConfiguration extends SettingPayload {

	public CameraConfiguration(DeviceSetting msg) {
		super(msg);
	}
}
