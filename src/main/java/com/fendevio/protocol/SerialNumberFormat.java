package com.fendevio.protocol;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Default serial numbers: vendor code, product code, the build date as yyMMdd (UTC) and the low 24
 * bits of the device identifier in hex, cut to 16 characters.
 */
public class SerialNumberFormat {

	private static final int MAX_LENGTH = DeviceInformation.SerialNumber.FIELD_LENGTH_BYTES;

	/** Never throws: null codes count as empty. */
	public static String toString(long packageVersion, long deviceId, String vendorCode, String productCode) {
		SimpleDateFormat date = new SimpleDateFormat("yyMMdd", Locale.ROOT);
		date.setTimeZone(TimeZone.getTimeZone("UTC"));
		String serial = (vendorCode != null ? vendorCode : "") + (productCode != null ? productCode : "")
				+ date.format(new Date(packageVersion)) + String.format(Locale.ROOT, "%06X", deviceId & 0xffffff);
		return serial.length() > MAX_LENGTH ? serial.substring(0, MAX_LENGTH) : serial;
	}
}
