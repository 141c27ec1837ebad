package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

/**
 * Which data to read: camera (1) and segment (2).
 */
@SettingPayloadLength(length = 3)
public class CameraSegment extends SettingPayload {

	public CameraSegment(DeviceSetting msg) {
		super(msg);
	}
}
