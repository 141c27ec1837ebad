package com.fendevio.core;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility methods for manipulating dates and times.
 * 
 */
public class Dates {
	/** Supported date formats. */
	public static class Formats {
		/** The RFC 1123 date format: (EEE, dd MMM yyyy HH:mm:ss Z) */
		public final static DateFormat RFC1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

		private static DateFormat createISO8601(boolean doesHaveTime, boolean doesHaveMilliseconds) {
			String dateFormat = "yyyy-MM-dd" +
				(doesHaveTime ? "'T'HH:mm:ss" + (doesHaveMilliseconds ? ".SSS" : "") + "'Z'" : "");

			DateFormat result = new SimpleDateFormat(dateFormat, Locale.ROOT);

			// The 'Z' is a quoted literal, not a zone pattern, so the zone must be set to GMT
			// here; otherwise times would be read and written in local time while marked Z.
			result.setTimeZone(TimeZone.getTimeZone("GMT"));

			return result;
		}

		/** The ISO 8601 standard -- in practice, just (yyyy-MM-dd'T'HH:mm:ss.SSS'Z') */
		public final static DateFormat ISO8601 = createISO8601(true, true);
		/** (yyyy-MM-dd'T'HH:mm:ss'Z') */
		public final static DateFormat ISO8601_NO_MILLISECONDS = createISO8601(true, false);
		/** (yyyy-MM-dd) */
		public final static DateFormat ISO8601_NO_TIME = createISO8601(false, false);

		/** The default locale's short date format. */
		public final static DateFormat SHORT_DATE = DateFormat.getDateInstance(DateFormat.SHORT);
		/** The default locale's short time format. */
		public final static DateFormat SHORT_TIME = DateFormat.getTimeInstance(DateFormat.SHORT);
		/** The default locale's long date format. */
		public final static DateFormat LONG_DATE = DateFormat.getDateInstance(DateFormat.LONG);
		/** The default locale's long time format. */
		public final static DateFormat LONG_TIME = DateFormat.getTimeInstance(DateFormat.LONG);
		/** The default locale's short date and short time format. */
		public final static DateFormat SHORT_DATE_SHORT_TIME = DateFormat.getDateTimeInstance(DateFormat.SHORT,
			DateFormat.SHORT);
		/** The default locale's long date and long time format. */
		public final static DateFormat LONG_DATE_LONG_TIME = DateFormat.getDateTimeInstance(DateFormat.LONG,
			DateFormat.LONG);

		/** The date format used in the US: (MMM dd, yyyy) */
		public final static DateFormat ABBREVIATED_DATE = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
	}

	/** The minimum valid JavaScript date, in milliseconds since 1970. */
	public static final long MIN_VALUE = -8640000000000000L;
	/** The maximum valid JavaScript date, in milliseconds since 1970. */
	public static final long MAX_VALUE = 8640000000000000L;

	/** @return The default instance of the calendar to use for all date calculations. Follows ISO 8601 and uses UTC. */
	public static GregorianCalendar getISO8601Calendar() {
		GregorianCalendar c = (GregorianCalendar)GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.ROOT);

		// clear() unsets every field, so this instance stands at 1970-01-01T00:00Z until set.
		c.clear();
		// Monday as first day and at least 4 days in week 1 are the ISO 8601 week rules.
		c.setMinimalDaysInFirstWeek(4);
		c.setFirstDayOfWeek(Calendar.MONDAY);

		return c;
	}

	/** @return An ISO 8601 calendar set to the given time. */
	public static GregorianCalendar getISO8601Calendar(long time) {
		GregorianCalendar c = getISO8601Calendar();

		c.setTimeInMillis(time);
		c.getTime();

		return c;
	}

	/** @return The given date formatted in the standard ISO 8601 (UTC) date format, followed by a localized date and time. */
	public static String toString(long time) {
		return toString(new Date(time));
	}

	/** @return The given date formatted in the standard ISO 8601 (UTC) date format, followed by a localized date and time. */
	public static String toString(Date date) {
		// The zone name shown is the default zone's short name, daylight-aware for the given date.
		TimeZone tz = Calendar.getInstance().getTimeZone();

		return String.format(Locale.ROOT, "%s (%s %s)", Formats.ISO8601.format(date), Formats.SHORT_DATE_SHORT_TIME.format(date),
			tz.getDisplayName(tz.inDaylightTime(date), TimeZone.SHORT, Locale.ROOT));
	}

	/** @return A given date, clamped to the interval [MIN_VALUE, MAX_VALUE]. */
	public static long clamp(long time) {
		// 8,640,000,000,000,000 ms is 100,000,000 days of 86,400,000 ms on each side of 1970;
		// Long.MAX_VALUE clamps to MAX_VALUE.
		return Math.min(MAX_VALUE, Math.max(MIN_VALUE, time));
	}

	/**
	 * @param value
	 *            A number, string, or date.
	 * @param defaultValue
	 *            The value to return if the value is not the right type.
	 * @return The given value interpreted as a date or equivalent long number
	 *         of milliseconds since 1970, clamped to fit in the valid
	 *         JavaScript range. If the value could not be converted to a number
	 *         properly, returns the default value given. If that is null, a
	 *         {@link NumberFormatException} is raised instead.
	 **/
	public static long parse(Object value, Long defaultValue) {
		if (value == null) {
			if (defaultValue == null)
				throw new NumberFormatException("null");

			// The default is returned as given, without clamping.
			return defaultValue;
		} else if (value instanceof Number) {
			return clamp(((Number)value).longValue());
		} else if (value instanceof Date) {
			return clamp(((Date)value).getTime());
		} else {
			try {
				// Numeric parsing is tried before any date format.
				return clamp(Numbers.parseLong(value, null));
			} catch (NumberFormatException e) {
				String s = value.toString();

				// So, value is not a number -- try parsing it as a date.

				try {
					// Formats go from most to least specific. Parsing need not consume the whole
					// string, so the date-only format would accept a full timestamp and drop its
					// time; it must stay after the timed ones.
					Date date = Formats.ISO8601.parse(s);

					return clamp(date.getTime());
				} catch (ParseException e2) {
					// Fall through ...
				}

				try {
					// A timestamp without milliseconds fails the format above at the '.' and is
					// read here.
					Date date = Formats.ISO8601_NO_MILLISECONDS.parse(s);

					return clamp(date.getTime());
				} catch (ParseException e2) {
					// Fall through ...
				}

				try {
					Date date = Formats.ISO8601_NO_TIME.parse(s);

					return clamp(date.getTime());
				} catch (ParseException e2) {
					// Fall through ...
				}

				try {
					Date date = Formats.RFC1123.parse(s);

					return clamp(date.getTime());
				} catch (ParseException e2) {
					// Fall through ...
				}

				// The localized formats depend on the default locale, so which strings they accept
				// varies between systems.
				try {
					Date date = Formats.LONG_DATE_LONG_TIME.parse(s);

					return clamp(date.getTime());
				} catch (ParseException e2) {
					// Fall through ...
				}

				try {
					Date date = Formats.SHORT_DATE_SHORT_TIME.parse(s);

					return clamp(date.getTime());
				} catch (ParseException e2) {
					// Fall through ...
				}

				// With no default, unparseable text raises NumberFormatException carrying the
				// text.
				if (defaultValue == null)
					throw new NumberFormatException(s);

				return defaultValue.longValue();
			}
		}
	}

	/**
	 * @param value
	 *            A number, string, or date.
	 * @return The given value interpreted as a date or equivalent long number
	 *         of milliseconds since 1970, clamped to fit in the valid
	 *         JavaScript range.
	 **/
	public static long parse(Object value) {
		// Unparseable input yields 0, the 1970 epoch, instead of an exception.
		return parse(value, 0L);
	}
}
