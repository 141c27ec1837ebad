package com.fendevio.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Name-value options written as "name=value;name2=value2". A name without '=' stands for
 * "true"; names and values are trimmed and values are URI-decoded. A later name replaces an
 * earlier one.
 */
public class Options {

	private final Map<String, String> map = new LinkedHashMap<String, String>();

	public Options() {
	}

	/** null or blank text gives no options. */
	public Options(String options) {
		if(options != null) {
			for(String part : options.split(";")) {
				int equals = part.indexOf('=');
				String name = (equals < 0 ? part : part.substring(0, equals)).trim();
				if(!name.isEmpty()) {
					map.put(name, equals < 0 ? "true" : Strings.decodeURIComponent(part.substring(equals + 1).trim()));
				}
			}
		}
	}

	public boolean containsKey(String name) {
		return map.containsKey(name);
	}

	/** The value of name, or null. */
	public String get(String name) {
		return map.get(name);
	}
}
