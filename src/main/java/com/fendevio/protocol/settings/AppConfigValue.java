package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

/**
 * An application configuration value: key (2) and value (4).
 */
@SettingPayloadLength(length = 6)
public class AppConfigValue extends SettingPayload {

	public AppConfigValue(DeviceSetting msg) {
		super(msg);
	}
}
