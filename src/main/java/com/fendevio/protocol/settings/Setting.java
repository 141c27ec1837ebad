/*
 * Lists the numeric identifiers of device configuration settings and converts them to and from
 * names. It also chooses the payload class used to decode a setting message. toClass takes a
 * setting id, a message kind and an operation, then tries groups of settings in a fixed order
 * through lookup and its two shorthands. The first group that contains the setting and yields a
 * class wins. If no group yields a class, toClass returns the plain SettingPayload class. valueOf
 * and toString round-trip both named ids and unnamed ids written in the
 * UNKNOWN_DEVICE_CONFIGURATION_SETTING_0x form.
 */
package com.fendevio.protocol.settings;

/**
 * List of Device settings
 */

public class Setting {
	public static final int SYSTEM_PART_NUMBER = 0x1;
	public static final int CCA_PART_NUMBER = 0x2;
	public static final int SYSTEM_SERIAL_NUMBER = 0x3;
	public static final int CCA_SERIAL_NUMBER = 0x4;
	public static final int APP1_FIRMWARE_VERSION = 0x5;
	public static final int APP2_FIRMWARE_VERSION = 0x6;
	public static final int MTA_FIRMWARE_VERSION = 0x7;
	public static final int BOOTLOADER_FIRMWARE_VERSION = 0x8;
	public static final int BLUETOOTH_MAC_ADDRESS = 0x9;
	public static final int WIFI_MAC_ADDRESS = 0xa;
	public static final int CAMERA_CONFIGURATION = 0xb;
	public static final int BIST_CAMERA_DATA = 0xc;
	public static final int ORIENT_CAMERA_DATA = 0xd;
	public static final int CFT_TEST_RECORD = 0xe;
	public static final int SFT_TEST_RECORD = 0xf;
	public static final int ILLUMINATED_ICON = 0x10;
	public static final int MOST_RECENT_TOUCH_INPUT = 0x11;
	public static final int CALIBRATION_RESULTS = 0x12;
	public static final int TEST_MODE = 0x14;
	public static final int FIRMWARE_COMPONENT = 0x15;
	public static final int CONNECTION_PASSKEY = 0x16;
	public static final int CONFIGURATION_PASSKEY = 0x17;
	public static final int FULL_CALIBRATION = 0x18;
	public static final int DISPLAY_CONFIGURATION = 0x19;
	public static final int APPLICATION_CONFIG = 0x1a;


	/**
	 * A new array is built on each call, so callers may change it freely. It holds 25 ids, and
	 * 0x13 is not among them.
	 */
	public static final int[] values() { return new int[]{ SYSTEM_PART_NUMBER, CCA_PART_NUMBER, SYSTEM_SERIAL_NUMBER, CCA_SERIAL_NUMBER, APP1_FIRMWARE_VERSION, APP2_FIRMWARE_VERSION, MTA_FIRMWARE_VERSION, BOOTLOADER_FIRMWARE_VERSION, BLUETOOTH_MAC_ADDRESS, WIFI_MAC_ADDRESS, CAMERA_CONFIGURATION, BIST_CAMERA_DATA, ORIENT_CAMERA_DATA, CFT_TEST_RECORD, SFT_TEST_RECORD, ILLUMINATED_ICON, MOST_RECENT_TOUCH_INPUT, CALIBRATION_RESULTS, TEST_MODE, FIRMWARE_COMPONENT, CONNECTION_PASSKEY, CONFIGURATION_PASSKEY, FULL_CALIBRATION, DISPLAY_CONFIGURATION, APPLICATION_CONFIG }; };

	/**
	 * Null gives -1 here, where the kind classes give NONE.
	 */
	public static int valueOf(Object o) {
		if(o == null) {
			return -1;
		} else if(o instanceof Number) {
			return ((Number)o).intValue();
		} else {
			int r = -1;
			try {
				// Numeric text is truncated to an int; "16" or "16.0" both give ILLUMINATED_ICON.
				// A negative number falls through to the name lookup and then throws.
				r = (int)Double.parseDouble(o.toString());
			} catch(NumberFormatException nfe) {}
			if(r >= 0) {
				return r;
			} else {
				String str = o.toString().toUpperCase(java.util.Locale.ROOT);
				r = -1;
				switch(str) {
				case "SYSTEM_PART_NUMBER": r = Setting.SYSTEM_PART_NUMBER;break;
				case "CCA_PART_NUMBER": r = Setting.CCA_PART_NUMBER;break;
				case "SYSTEM_SERIAL_NUMBER": r = Setting.SYSTEM_SERIAL_NUMBER;break;
				case "CCA_SERIAL_NUMBER": r = Setting.CCA_SERIAL_NUMBER;break;
				case "APP1_FIRMWARE_VERSION": r = Setting.APP1_FIRMWARE_VERSION;break;
				case "APP2_FIRMWARE_VERSION": r = Setting.APP2_FIRMWARE_VERSION;break;
				case "MTA_FIRMWARE_VERSION": r = Setting.MTA_FIRMWARE_VERSION;break;
				case "BOOTLOADER_FIRMWARE_VERSION": r = Setting.BOOTLOADER_FIRMWARE_VERSION;break;
				case "BLUETOOTH_MAC_ADDRESS": r = Setting.BLUETOOTH_MAC_ADDRESS;break;
				case "WIFI_MAC_ADDRESS": r = Setting.WIFI_MAC_ADDRESS;break;
				case "CAMERA_CONFIGURATION": r = Setting.CAMERA_CONFIGURATION;break;
				case "BIST_CAMERA_DATA": r = Setting.BIST_CAMERA_DATA;break;
				case "ORIENT_CAMERA_DATA": r = Setting.ORIENT_CAMERA_DATA;break;
				case "CFT_TEST_RECORD": r = Setting.CFT_TEST_RECORD;break;
				case "SFT_TEST_RECORD": r = Setting.SFT_TEST_RECORD;break;
				case "ILLUMINATED_ICON": r = Setting.ILLUMINATED_ICON;break;
				case "MOST_RECENT_TOUCH_INPUT": r = Setting.MOST_RECENT_TOUCH_INPUT;break;
				case "CALIBRATION_RESULTS": r = Setting.CALIBRATION_RESULTS;break;
				case "TEST_MODE": r = Setting.TEST_MODE;break;
				case "FIRMWARE_COMPONENT": r = Setting.FIRMWARE_COMPONENT;break;
				case "CONNECTION_PASSKEY": r = Setting.CONNECTION_PASSKEY;break;
				case "CONFIGURATION_PASSKEY": r = Setting.CONFIGURATION_PASSKEY;break;
				case "FULL_CALIBRATION": r = Setting.FULL_CALIBRATION;break;
				case "DISPLAY_CONFIGURATION": r = Setting.DISPLAY_CONFIGURATION;break;
				case "APPLICATION_CONFIG": r = Setting.APPLICATION_CONFIG;break;
				}
				if(r == -1) {
					// The name was upper-cased, so this accepts toString's lowercase "0x" output;
					// "UNKNOWN_DEVICE_CONFIGURATION_SETTING_0x13" gives 19.
					java.util.regex.Matcher m = java.util.regex.Pattern.compile("UNKNOWN_DEVICE_CONFIGURATION_SETTING_0X([0-9A-F]+)").matcher(str);
					if(m.matches()) {
						return Integer.parseInt(m.group(1), 16);
					} else {
						throw new IllegalArgumentException(String.format(java.util.Locale.ROOT, "No known device configuration setting \"%s\" in protocol", str));
					}
				} else {
					return r;
				}
			}
		}
	}

	/**
	 * 0x13 and any id outside the list print in hex, for example
	 * UNKNOWN_DEVICE_CONFIGURATION_SETTING_0x13.
	 */
	public static String toString(int kind) {
		return kind == SYSTEM_PART_NUMBER ? "SYSTEM_PART_NUMBER" : kind == CCA_PART_NUMBER ? "CCA_PART_NUMBER" : kind == SYSTEM_SERIAL_NUMBER ? "SYSTEM_SERIAL_NUMBER" : kind == CCA_SERIAL_NUMBER ? "CCA_SERIAL_NUMBER" : kind == APP1_FIRMWARE_VERSION ? "APP1_FIRMWARE_VERSION" : kind == APP2_FIRMWARE_VERSION ? "APP2_FIRMWARE_VERSION" : kind == MTA_FIRMWARE_VERSION ? "MTA_FIRMWARE_VERSION" : kind == BOOTLOADER_FIRMWARE_VERSION ? "BOOTLOADER_FIRMWARE_VERSION" : kind == BLUETOOTH_MAC_ADDRESS ? "BLUETOOTH_MAC_ADDRESS" : kind == WIFI_MAC_ADDRESS ? "WIFI_MAC_ADDRESS" : kind == CAMERA_CONFIGURATION ? "CAMERA_CONFIGURATION" : kind == BIST_CAMERA_DATA ? "BIST_CAMERA_DATA" : kind == ORIENT_CAMERA_DATA ? "ORIENT_CAMERA_DATA" : kind == CFT_TEST_RECORD ? "CFT_TEST_RECORD" : kind == SFT_TEST_RECORD ? "SFT_TEST_RECORD" : kind == ILLUMINATED_ICON ? "ILLUMINATED_ICON" : kind == MOST_RECENT_TOUCH_INPUT ? "MOST_RECENT_TOUCH_INPUT" : kind == CALIBRATION_RESULTS ? "CALIBRATION_RESULTS" : kind == TEST_MODE ? "TEST_MODE" : kind == FIRMWARE_COMPONENT ? "FIRMWARE_COMPONENT" : kind == CONNECTION_PASSKEY ? "CONNECTION_PASSKEY" : kind == CONFIGURATION_PASSKEY ? "CONFIGURATION_PASSKEY" : kind == FULL_CALIBRATION ? "FULL_CALIBRATION" : kind == DISPLAY_CONFIGURATION ? "DISPLAY_CONFIGURATION" : kind == APPLICATION_CONFIG ? "APPLICATION_CONFIG" :
		String.format(java.util.Locale.ROOT, "UNKNOWN_DEVICE_CONFIGURATION_SETTING_0x%x", kind);
	}

	public static int FIELD_MSB_INDEX = 14;
	/**
	 * The field spans bits 0 through 14, so the width is 14 - 0 + 1 = 15 bits.
	 */
	public static int FIELD_LENGTH_BITS = Setting.FIELD_MSB_INDEX - 0 + 1;

	/**
	 * The first class serves read requests. The second class serves write requests and every
	 * response, because it is passed in all three remaining slots of lookup.
	 */
	private static Class<? extends SettingPayload> lookupRDWR(int setting, int messageKind, int operation, Class<? extends SettingPayload> readOpResponseClass, Class<? extends SettingPayload> writeOperationClass, int... targetSettings) {
		return lookup(setting, messageKind, operation, readOpResponseClass, writeOperationClass, writeOperationClass, writeOperationClass, targetSettings);
	}

	/**
	 * This is a linear scan, and an empty list never matches.
	 */
	private static boolean isTargetSetting(int setting, int[] list) {
		for(int i = 0; i < list.length; ++i) {
			if(setting == list[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A setting outside targetSettings gives null, so toClass moves on to its next group. When
	 * messageKind is not 0, operation 0 also gives null, because only operations 1 and 2 have
	 * response classes.
	 */
	private static Class<? extends SettingPayload> lookup(int setting, int messageKind, int operation, Class<? extends SettingPayload> readSetOpClass, Class<? extends SettingPayload> writeSetOpClass, Class<? extends SettingPayload> readSetOpResponseClass, Class<? extends SettingPayload> writeSetOpResponseClass, int... targetSettings) {
		if(isTargetSetting(setting, targetSettings)) {
			if(messageKind == 0) {
				// operation 1 reads; operations 2 and 0 write
				if(operation == 1){
					return readSetOpClass;
				} else if(operation == 2 || operation == 0){
					return writeSetOpClass;
				} else {
					return null;
				}
			} else {
				if(operation == 1){
					return readSetOpResponseClass;
				} else if(operation == 2){
					return writeSetOpResponseClass;
				} else {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Both response slots are null, so every message with a non-zero messageKind gets no class
	 * from this group. toClass then falls through to SettingPayload.class.
	 */
	private static Class<? extends SettingPayload> lookupRDONLY(int setting, int messageKind, int operation, Class<? extends SettingPayload> readSetOpClass, Class<? extends SettingPayload> response, int... targetSettings) {
		return lookup(setting, messageKind, operation, readSetOpClass, response, null, null, targetSettings);
	}

	/**
	 * This returns null only for operation 3. For example, ILLUMINATED_ICON with messageKind 0 and
	 * operation 1 gives IlluminatedIcon, while messageKind 1 with operation 1 gives
	 * IlluminatedIconState.
	 */
	public static Class<? extends SettingPayload> toClass(int setting, int messageKind, int operation) {
		if(operation == 3) return null;
		Class<? extends SettingPayload> pl = null;
		// A null from a group ends in the final fallback, because no later group lists the same
		// setting.
		if((pl = lookupRDWR(setting, messageKind, operation, SettingPayload.class, PartNumber.class, 
				Setting.SYSTEM_PART_NUMBER, Setting.CCA_PART_NUMBER)) != null) return pl;
		if((pl = lookupRDWR(setting, messageKind, operation, SettingPayload.class, SerialNumber.class, 
				Setting.SYSTEM_SERIAL_NUMBER, Setting.CCA_SERIAL_NUMBER)) != null) return pl;
		// For the firmware version ids, a read request gets SettingPayload and a write request
		// gets FirmwareVersion. Any response gets no class from this group and ends as
		// SettingPayload.
		if((pl = lookupRDONLY(setting, messageKind, operation, SettingPayload.class, FirmwareVersion.class, 
				Setting.APP1_FIRMWARE_VERSION, Setting.APP2_FIRMWARE_VERSION, Setting.MTA_FIRMWARE_VERSION, 
				Setting.BOOTLOADER_FIRMWARE_VERSION)) != null) return pl;
		if((pl = lookupRDWR(setting, messageKind, operation, SettingPayload.class, MACAddress.class, 
				Setting.BLUETOOTH_MAC_ADDRESS, Setting.WIFI_MAC_ADDRESS)) != null) return pl;
		if((pl = lookupRDONLY(setting, messageKind, operation, SettingPayload.class, 
				CameraConfiguration.class, Setting.CAMERA_CONFIGURATION)) != null) return pl;
		if((pl = lookupRDONLY(setting, messageKind, operation, CameraSegment.class, CameraData.class, 
				Setting.BIST_CAMERA_DATA, Setting.ORIENT_CAMERA_DATA)) != null) return pl;
		// For the test record ids, a write request or write response gets TestRecord, and a read
		// response gets TestResult.
		if((pl = lookup(setting, messageKind, operation, SettingPayload.class, TestRecord.class, 
				TestResult.class, TestRecord.class, Setting.CFT_TEST_RECORD, 
				Setting.SFT_TEST_RECORD)) != null) return pl;
		if((pl = lookupRDWR(setting, messageKind, operation, IlluminatedIcon.class, IlluminatedIconState.class, 
				Setting.ILLUMINATED_ICON)) != null) return pl;
		if((pl = lookupRDONLY(setting, messageKind, operation, SettingPayload.class, 
				MostRecentTouchInput.class, Setting.MOST_RECENT_TOUCH_INPUT)) != null) return pl;
		if((pl = lookupRDONLY(setting, messageKind, operation, CalibrationSegment.class, 
				CalibrationResults.class, Setting.CALIBRATION_RESULTS)) != null) return pl;
		if((pl = lookupRDWR(setting, messageKind, operation, TestMode.class, TestMode.class, 
				Setting.TEST_MODE)) != null) return pl;
		if((pl = lookupRDONLY(setting, messageKind, operation, FirmwareComponent.class, FirmwareComponent.class, 
				Setting.FIRMWARE_COMPONENT)) != null) return pl;
		// A read request for FULL_CALIBRATION returns null from lookup, so it ends as
		// SettingPayload. A read response gets FullCalibrationStatus.
		if((pl = lookup(setting, messageKind, operation, null, FullCalibration.class, FullCalibrationStatus.class,
				FullCalibration.class, Setting.FULL_CALIBRATION)) != null) return pl;
		if((pl = lookupRDONLY(setting, messageKind, operation, null, DisplayConfiguration.class, 
				Setting.DISPLAY_CONFIGURATION)) != null) return pl;
		if((pl = lookupRDWR(setting, messageKind, operation, AppConfigSetting.class, AppConfigValue.class, 
				Setting.APPLICATION_CONFIG)) != null) return pl;
		// This is reached for unlisted ids such as 0x13 and for every combination that its group
		// mapped to null.
		return SettingPayload.class;
	}
}
