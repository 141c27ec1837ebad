package com.fendevio.core;

/**
 * A CSS colour or paint value such as "#ff0000" or "url(#id.fill)"; SVGIcon only passes it on.
 */
public class CssColor {

	public CssColor(String value) {
	}
}
