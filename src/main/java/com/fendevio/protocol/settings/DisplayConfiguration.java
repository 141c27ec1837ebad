package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

/**
 * The display size in pixels: width (2) and height (2).
 */
@SettingPayloadLength(length = 4)
public class DisplayConfiguration extends SettingPayload {

	public DisplayConfiguration(DeviceSetting msg) {
		super(msg);
	}
}
