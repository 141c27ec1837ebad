package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

/**
 * Which application configuration value to read: key (2).
 */
@SettingPayloadLength(length = 2)
public class AppConfigSetting extends SettingPayload {

	public AppConfigSetting(DeviceSetting msg) {
		super(msg);
	}
}
