package com.fendevio.core;

/**
 * A CSS colour or paint value such as "#ff0000" or "url(#id.fill)", kept as written.
 */
public class CssColor {

	public final String value;

	public CssColor(String value) {
		this.value = value;
	}
}
