/*
 * Compares strings by char values, with or without case, ordering null before any string; two
 * nulls are equal.
 */
package com.fendevio.core;

import java.util.Comparator;

/**
 * Ordinal string comparers that accept null (null sorts first).
 */
public class StringComparer implements Comparator<String> {

	public static final StringComparer InvariantCulture = new StringComparer(false);
	public static final StringComparer InvariantCultureIgnoreCase = new StringComparer(true);

	private final boolean ignoreCase;

	private StringComparer(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	@Override
	public int compare(String x, String y) {
		if(x == null || y == null) {
			// For example, compare(null, "a") gives -1 and compare("a", null) gives 1.
			return x == y ? 0 : x == null ? -1 : 1;
		}
		if(ignoreCase) {
			return String.CASE_INSENSITIVE_ORDER.compare(x, y);
		}
		return x.compareTo(y);
	}
}
