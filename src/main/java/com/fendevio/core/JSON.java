/*
 * Turns an org.json object into text. Compact mode uses org.json's own toString. Pretty mode walks
 * objects and arrays recursively, one member per line, each level two spaces deeper, and writes
 * any comment stored on a core JSONObject after its value.
 */
package com.fendevio.core;

import org.json.JSONException;

import java.util.Locale;

/**
 * Text output of JSON objects.
 */
public class JSON {

	/**
	 * Compact output is plain JSON. Pretty output indents by two spaces and writes the comment of
	 * a core JSONObject value as a trailing block comment, which org.json's reader skips.
	 */
	public static String stringify(org.json.JSONObject json, boolean pretty) {
		if(!pretty) {
			return json.toString();
		}
		StringBuilder sb = new StringBuilder();
		write(sb, json, "");
		return sb.toString();
	}

	/**
	 * indent is the prefix of the current level: members go at inner, and the closing bracket goes
	 * back to indent.
	 */
	private static void write(StringBuilder sb, Object value, String indent) {
		String inner = indent + "  ";
		if(value instanceof org.json.JSONObject) {
			org.json.JSONObject object = (org.json.JSONObject)value;
			sb.append('{');
			String separator = "\n";
			for(String key : object.keySet()) {
				sb.append(separator).append(inner).append(org.json.JSONObject.quote(key)).append(": ");
				write(sb, object.opt(key), inner);
				String comment = object instanceof JSONObject ? ((JSONObject)object).comment(key) : null;
				if(comment != null) {
					sb.append(" /* ").append(comment.replace("*/", "* /")).append(" */");
				}
				separator = ",\n";
			}
			// An empty object prints as "{}" with no line break; a non-empty one closes on its own
			// line.
			sb.append(object.length() > 0 ? "\n" + indent : "").append('}');
		}
		else if(value instanceof org.json.JSONArray) {
			org.json.JSONArray array = (org.json.JSONArray)value;
			sb.append('[');
			for(int i = 0; i < array.length(); i++) {
				sb.append(i > 0 ? ",\n" : "\n").append(inner);
				write(sb, array.opt(i), inner);
			}
			sb.append(array.length() > 0 ? "\n" + indent : "").append(']');
		}
		else if(value instanceof Number) {
			try {
				sb.append(org.json.JSONObject.numberToString((Number)value));
			}
			catch(JSONException e) {
				throw new IllegalArgumentException(String.format(Locale.ROOT, "Not a JSON number: %s", value), e);
			}
		}
		else if(value instanceof Boolean || value == null || value == org.json.JSONObject.NULL) {
			// Booleans, a Java null and JSONObject.NULL print as their own text, such as true or
			// null.
			sb.append(String.valueOf(value));
		}
		else {
			// Any other value, a string or otherwise, is written as a quoted JSON string of its
			// toString.
			sb.append(org.json.JSONObject.quote(value.toString()));
		}
	}
}
