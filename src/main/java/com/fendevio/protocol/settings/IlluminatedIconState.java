package com.fendevio.protocol.settings;

import com.fendevio.protocol.DeviceSetting;

/**
 * An illuminated icon (1, see IlluminatedIcon.IconKind) and its state (1).
 */
@SettingPayloadLength(length = 2)
public class IlluminatedIconState extends SettingPayload {

	public IlluminatedIconState(DeviceSetting msg) {
		super(msg);
	}
}
