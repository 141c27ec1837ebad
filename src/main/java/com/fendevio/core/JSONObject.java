package com.fendevio.core;

import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

/**
 * An org.json object without checked exceptions, whose values may carry a comment that JSON's
 * pretty output shows. A missing key or an invalid value throws IllegalArgumentException.
 */
public class JSONObject extends org.json.JSONObject {

	private final Map<String, String> comments = new HashMap<String, String>();

	public JSONObject() {
	}

	static JSONObject of(Object value) {
		if(value == null || value instanceof JSONObject) {
			return (JSONObject)value;
		}
		try {
			JSONObject result = new JSONObject();
			org.json.JSONObject source = (org.json.JSONObject)value;
			for(String key : source.keySet()) {
				result.put(key, source.get(key));
			}
			return result;
		}
		catch(JSONException | ClassCastException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Stores value under key like put(String, Object) and keeps comment for pretty output. */
	public JSONObject put(String key, Object value, String comment) {
		put(key, value);
		if(comment != null) {
			comments.put(key, comment);
		}
		else {
			comments.remove(key);
		}
		return this;
	}

	/** The comment put with key, or null. */
	String comment(String key) {
		return comments.get(key);
	}

	@Override
	public JSONObject put(String key, boolean value) {
		return put(key, (Object)value);
	}

	@Override
	public JSONObject put(String key, double value) {
		return put(key, (Object)value);
	}

	@Override
	public JSONObject put(String key, int value) {
		return put(key, (Object)value);
	}

	@Override
	public JSONObject put(String key, long value) {
		return put(key, (Object)value);
	}

	@Override
	public JSONObject put(String key, Object value) {
		try {
			super.put(key, value);
			comments.remove(key);
			return this;
		}
		catch(JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public Object get(String key) {
		try {
			return super.get(key);
		}
		catch(JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public String getString(String key) {
		try {
			return super.getString(key);
		}
		catch(JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public JSONArray getJSONArray(String key) {
		return JSONArray.of(get(key));
	}

	@Override
	public String toString(int indentSpaces) {
		try {
			return super.toString(indentSpaces);
		}
		catch(JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
