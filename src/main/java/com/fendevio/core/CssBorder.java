package com.fendevio.core;

/**
 * A CSS border or stroke paint value; SVGIcon only passes it on.
 */
public class CssBorder {

	public CssBorder(String value) {
	}
}
