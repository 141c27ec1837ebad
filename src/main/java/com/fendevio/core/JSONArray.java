/*
 * An array that returns itself from put so calls can be chained, and reads nested objects back as
 * core JSONObjects; of returns a core array as it is, or copies a plain org.json array into a new
 * core one element by element.
 */
package com.fendevio.core;

import org.json.JSONException;

/**
 * An org.json array without checked exceptions whose objects read back as core JSONObjects.
 */
public class JSONArray extends org.json.JSONArray {

	public JSONArray() {
	}

	static JSONArray of(Object value) {
		if(value instanceof JSONArray) {
			return (JSONArray)value;
		}
		if(!(value instanceof org.json.JSONArray)) {
			throw new IllegalArgumentException("Not a JSON array: " + value);
		}
		JSONArray result = new JSONArray();
		org.json.JSONArray source = (org.json.JSONArray)value;
		for(int i = 0; i < source.length(); i++) {
			result.put(source.opt(i));
		}
		return result;
	}

	@Override
	public JSONArray put(Object value) {
		super.put(value);
		return this;
	}

	@Override
	public JSONObject getJSONObject(int index) {
		try {
			// An index out of range or a value that is not an object ends as
			// IllegalArgumentException.
			return JSONObject.of(super.get(index));
		}
		catch(JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
