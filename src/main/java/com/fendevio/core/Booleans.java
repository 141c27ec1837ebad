package com.fendevio.core;

/**
 * Lenient boolean parsing: true, yes, on and 1 are true, false, no, off and 0 are false (any case).
 */
public class Booleans {

	private static final String[] TRUE_WORDS = { "true", "yes", "on", "1" };
	private static final String[] FALSE_WORDS = { "false", "no", "off", "0" };

	/** False for null, blank text or a false keyword; anything else, a class name too, is true. */
	public static boolean parse(Object value) {
		if(value instanceof Boolean) {
			return (Boolean)value;
		}
		return value != null && parse(value.toString());
	}

	public static boolean parse(String value) {
		return !Strings.isNullOrWhiteSpace(value) && !parseExactlyFalse(value);
	}

	public static boolean parseExactlyTrue(String value) {
		return matches(value, TRUE_WORDS);
	}

	public static boolean parseExactlyFalse(String value) {
		return matches(value, FALSE_WORDS);
	}

	private static boolean matches(String value, String[] words) {
		if(value != null) {
			for(String word : words) {
				if(word.equalsIgnoreCase(value.trim())) {
					return true;
				}
			}
		}
		return false;
	}
}
