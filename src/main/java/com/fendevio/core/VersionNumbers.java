package com.fendevio.core;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Packed 32-bit versions: major in bits 31..24, minor in bits 23..16, build in bits 15..0.
 */
public class VersionNumbers {

	public static String format(int version) {
		return String.format(Locale.ROOT, "%d.%d.%d", Bits.getBits(version, 31, 8), Bits.getBits(version, 23, 8), Bits.getBits(version, 15, 16));
	}

	/**
	 * Parses "major[.minor[.build]]"; missing parts are 0. Text that is not a version gives 0.
	 */
	public static long parse(String text) {
		String[] parts = text == null ? new String[0] : text.trim().split("\\.");
		if(parts.length < 1 || parts.length > 3) {
			return 0;
		}
		int[] widths = { 8, 8, 16 };
		int[] msbs = { 31, 23, 15 };
		long result = 0;
		try {
			for(int i = 0; i < parts.length; i++) {
				result = Bits.setBits64(result, Long.parseLong(parts[i].trim()), msbs[i], widths[i]);
			}
		}
		catch(NumberFormatException e) {
			return 0;
		}
		return result;
	}

	/**
	 * A version for a build made at the given time (UTC): two-digit year, month, then day and hour
	 * as ddHH, so 2024-03-05 14:00 gives 24.3.514.
	 */
	public static int versionFromTimestamp(long millis) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT);
		c.setTimeInMillis(millis);
		int version = Bits.setBits(0, c.get(Calendar.YEAR) % 100, 31, 8);
		version = Bits.setBits(version, c.get(Calendar.MONTH) + 1, 23, 8);
		return Bits.setBits(version, c.get(Calendar.DAY_OF_MONTH) * 100 + c.get(Calendar.HOUR_OF_DAY), 15, 16);
	}
}
