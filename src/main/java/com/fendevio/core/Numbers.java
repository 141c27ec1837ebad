/*
 * Static numeric helpers for counting digit places, formatting doubles with only as many decimals
 * as they need, tolerance comparison, zero-padded binary, and sum, mean, variance and stdev over
 * an array slice. The statistics and average overloads all narrow down to the (values, offset,
 * count) forms. The stdev-based averages turn a mean and a stdev into a [lower, upper] band and
 * pass it to the bound-based average. The parsers take Number instances directly and otherwise
 * parse toString(). On null or unparsable input they return the ifNull default, or throw
 * NumberFormatException when that default is null.
 */
package com.fendevio.core;

import java.util.Locale;

public class Numbers {

	
	public static final int MAX_DECIMAL_PLACES = 11;
	public static final double EPSILON = 0.000000000116415321826934814453125;



	/**
	 * Scales by 10^i and checks whether the leftover fraction, scaled back, is within EPSILON. For
	 * example, 2.5 gives 0.5 at i=0 but exactly 0 at i=1, so the result is 1. Values that never
	 * settle return MAX_DECIMAL_PLACES.
	 */
	public static int placesAfterDecimalPoint(double value) {
		if(Double.isInfinite(value) || Double.isNaN(value)) {
			return 0;
		}
		for(int i = 0; i < MAX_DECIMAL_PLACES; ++i) {
			double shifted = value * Math.pow(10.0, i);
			if(Math.abs(shifted - Math.round(shifted)) / Math.pow(10.0, i) <= EPSILON) {
				return i;
			}
		}
		return MAX_DECIMAL_PLACES;
	}

	public static int placesBeforeDecimalPoint(double value) {
		if(Double.isInfinite(value) || Double.isNaN(value)) {
			return 0;
		}
		// Anything strictly between -1 and 1, including 0, counts as one digit.
		if((value < 1) && (value > -1)) {
			return 1;
		}
		// Divides by powers of ten until the magnitude drops below 1. For example, 123 gives 12.3,
		// then 1.23, then 0.123 at i=3, so the result is 3. A magnitude of 10^10 or more never
		// gets there and returns 11.
		for(int i = 0; i < MAX_DECIMAL_PLACES; ++i) {
			double shifted = value / Math.pow(10.0, i);
			if((shifted < 1) && (shifted > -1)) {
				return i;
			}
		}
		return MAX_DECIMAL_PLACES;
	}

	public static boolean isFinite(double value) {
		return !Double.isNaN(value) && !Double.isInfinite(value);
	}

	public static String toString(Double value) {
		if(value == null) {
			return "NaN";
		}
		return Numbers.toString(value.doubleValue());
	}

	public static String toString(double value) {
		if(Double.isNaN(value)) {
			return "NaN";
		}
		else if(Double.isInfinite(value)) {
			return value < 0 ? "-Infinity" : "Infinity";
		}
		// The decimal count picks the precision, so 2.5 becomes the format "%.1f" and prints
		// "2.5". Locale.ROOT keeps '.' as the separator.
		int sigPlaces = Numbers.placesAfterDecimalPoint(value);
		if(sigPlaces < 1) {
			// With no significant decimals the value is printed as a whole number, with no
			// trailing ".0".
			return Long.toString(Math.round(value));
		}
		return String.format(Locale.ROOT, String.format(Locale.ROOT, "%%.%df", sigPlaces), value);
	}

	/**
	 * Compares the absolute difference against errorFraction, not a difference relative to the
	 * values. Any NaN or infinite input gives false, even two equal infinities.
	 */
	public static boolean approximatelyEqual(double a, double b, double errorFraction) {
		if(Double.isNaN(a) || Double.isNaN(b) || Double.isInfinite(a) || Double.isInfinite(b)) {
			return false;
		}
		double difference = Math.abs(a-b);
		return difference <= errorFraction;
	}

	public static boolean approximatelyEqual(double a, double b) {
		return Numbers.approximatelyEqual(a, b, EPSILON);
	}

	public static String toBinaryString(int i, int digits) {
		String result = Integer.toBinaryString(i);
		// Longer results are returned whole and never cut to digits. Negative ints already come
		// back with 32 characters.
		if(result.length() >= digits) {
			return result;
		}
		java.lang.StringBuffer zeroBuffer = new java.lang.StringBuffer();
		for(int j = digits - result.length(); j > 0; --j) {
			zeroBuffer.append('0');
		}
		return zeroBuffer.append(result).toString();
	}





	public static double sum(double[] values, int offset, int count) {
		double sum = 0;
		// Indices are not checked here, so a slice that runs past the array throws
		// ArrayIndexOutOfBoundsException.
		for(int i = 0; i < count; i++) {
			sum += values[offset+i];
		}
		return sum;
	}

	public static double sum(double[] values) {
		return sum(values, 0, values.length);
	}

	public static double mean(double[] values, int offset, int count) {
		if(count == 0) {
			return 0;
		}
		double sum = sum(values, offset, count);
		return sum / count;
	}

	public static double mean(double[] values) {
		return mean(values, 0, values.length);
	}

	public static double variance(double[] values, int offset, int count, double actualMean, boolean sampleStdev) {
		// Fewer than two values give a variance of 0, whether sampleStdev is set or not.
		if(count < 2) {
			return 0;
		}
		double sum = 0;
		for(int i = 0; i < count; i++) {
			double d = values[offset+i] - actualMean;
			sum += d * d;
		}
		// For example, {1, 3} with mean 2 has squared deviations summing to 2. That is 1 as a
		// population variance and 2 as a sample variance.
		return sum / ((sampleStdev ? count - 1 : count) * 1./*deliberately make double*/);
	}

	public static double variance(double[] values, int offset, int count, boolean sampleStdev) {
		return variance(values, offset, count, mean(values, offset, count), sampleStdev);
	}

	public static double variance(double[] values, int offset, int count) {
		return variance(values, offset, count, false);
	}

	public static double variance(double[] values) {
		return variance(values, 0, values.length);
	}

	public static double stdev(double[] values, int offset, int count, double actualMean, boolean sampleStdev) {
		double variance = variance(values, offset, count, actualMean, sampleStdev);
		if(variance == 0) {
			// always positive zero, also for a variance of -0.0
			return 0;
		}
		return Math.sqrt(variance);
	}

	public static double stdev(double[] values, int offset, int count, boolean sampleStdev) {
		return stdev(values, offset, count, mean(values, offset, count), sampleStdev);
	}

	public static double stdev(double[] values, int offset, int count) {
		return stdev(values, offset, count, false);
	}

	public static double stdev(double[] values) {
		return stdev(values, 0, values.length);
	}

	/**
	 * Mean of the values within [lower, upper]; falls back to the plain mean when fewer than
	 * three values are given, the bounds are empty, or no majority of the values lies within them.
	 */
	public static double average(double[] values, int offset, int count, double lower, double upper) {
		if(count == 0) {
			return 0;
		}
		// Below three values, or with an empty or inverted band, no trimming is tried.
		if(count < 3 || lower >= upper) {
			return mean(values, offset, count);
		}

		double sum = 0;
		int validCount = 0;
		for(int i = 0; i < count; i++) {
			if(values[offset+i] >= lower && values[offset+i] <= upper) {
				sum += values[offset+i];
				validCount++;
			}
		}
		// A strict majority is needed, using integer division, so 4 values need 3 inside the band.
		// For example, {1, 2, 3, 100} with band [0, 10] keeps 3 values and returns 2.
		if(validCount > (count / 2)) {
			return sum / validCount;
		}
		return mean(values, offset, count);
	}

	/**
	 * Mean of the values lying within the given number of standard deviations around actualMean.
	 */
	public static double average(double[] values, int offset, int count, double actualMean, double numberOfStdev, boolean sampleStdev) {
		// A stdev of 0, such as when all values are equal, or a negative numberOfStdev makes lower
		// >= upper, so the bound-based overload falls back to the plain mean.
		double stdev = stdev(values, offset, count, actualMean, sampleStdev) * numberOfStdev;
		return average(values, offset, count, actualMean - stdev, actualMean + stdev);
	}

	public static double average(double[] values, int offset, int count, double numberOfStdev, boolean sampleStdev) {
		return average(values, offset, count, mean(values, offset, count), numberOfStdev, sampleStdev);
	}

	public static double average(double[] values, int offset, int count, double numberOfStdev) {
		return average(values, offset, count, numberOfStdev, false);
	}

	public static double average(double[] values, int offset, int count) {
		// The defaults are a band of two population stdevs around the slice's own mean.
		return average(values, offset, count, 2);
	}

	public static double average(double[] values, double numberOfStdev) {
		return average(values, 0, values.length, numberOfStdev, false);
	}

	public static double average(double[] values) {
		return average(values, 0, values.length);
	}

	public static int parseInt(Object object) {
		return Numbers.parseInt(object, 0);
	}

	public static int parseInt(Object object, Integer ifNull) {
		// Parses as a long and then clamps to the int range, so "3000000000" gives
		// Integer.MAX_VALUE rather than wrapping.
		long result = Numbers.parseLong(object, (long)ifNull);
		return (int)Math.min(Integer.MAX_VALUE, Math.max(Integer.MIN_VALUE, result));
	}

	public static long parseLong(Object object) {
		return parseLong(object, 0L);
	}

	public static long parseLong(Object object, Long ifNull) {
		if(object == null) {
			if(ifNull == null) {
				throw new NumberFormatException("null");
			}
			return ifNull;
		}
		else if(object instanceof Number) {
			// Non-integral Number types are truncated by longValue().
			return ((Number)object).longValue();
		}
		String s = object.toString();
		// Only the lowercase "0x" prefix is read as hexadecimal.
		if(s.startsWith("0x")) {
			try {
				return Long.parseLong(s.substring("0x".length()), 16);
			}
			catch(Exception e) {
				if(ifNull == null) {
					throw new NumberFormatException(s);
				}
				return ifNull;
			}
		}

		try {
			return Long.parseLong(s);
		}
		catch(NumberFormatException nfe) {
			//support parsing "14." or "14.0"
			double parsed;
			try {
				// The double fallback handles forms such as "14.0" or "1e3", which Long.parseLong
				// rejects.
				parsed = Double.parseDouble(s);
			}
			catch(Exception e) {
				if(ifNull == null) {
					throw new NumberFormatException(s);
				}
				return ifNull;
			}
			// Out-of-range doubles are clamped to the long limits. The cast then truncates toward
			// zero, and "NaN" passes both checks and becomes 0.
			if(parsed < Long.MIN_VALUE) {
				return Long.MIN_VALUE;
			}
			else if(parsed > Long.MAX_VALUE) {
				return Long.MAX_VALUE;
			}
			return (long)parsed;
		}
	}

	public static double parseDouble(Object object) {
		return parseDouble(object, Double.NaN);
	}

	public static double parseDouble(Object object, Double ifNull) {
		if(object == null) {
			if(ifNull == null) {
				throw new NumberFormatException("null");
			}
			return ifNull;
		}
		else if(object instanceof Number) {
			return ((Number)object).doubleValue();
		}
		String s = object.toString();
		if(s.startsWith("0x")) {
			try {
				// Hex text is parsed as a long and widened to double, so hex fractions are not
				// supported.
				return Long.parseLong(s.substring("0x".length()), 16);
			}
			catch(Exception e) {
				if(ifNull == null) {
					throw new NumberFormatException(s);
				}
				return ifNull;
			}
		}
		else if(com.fendevio.core.StringComparer.InvariantCultureIgnoreCase.compare("Infinity", s) == 0
				|| com.fendevio.core.StringComparer.InvariantCultureIgnoreCase.compare("+Infinity", s) == 0) {
			return Double.POSITIVE_INFINITY;
		}
		else if(com.fendevio.core.StringComparer.InvariantCultureIgnoreCase.compare("-Infinity", s) == 0) {
			return Double.NEGATIVE_INFINITY;
		}
		else if(com.fendevio.core.StringComparer.InvariantCultureIgnoreCase.compare("NaN", s) == 0) {
			return Double.NaN;
		}
		try {
			return Double.parseDouble(s);
		}
		catch(Exception e) {
			if(ifNull == null) {
				throw new NumberFormatException(s);
			}
			return ifNull;
		}
	}
}
