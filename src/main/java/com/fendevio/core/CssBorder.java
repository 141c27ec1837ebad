package com.fendevio.core;

/**
 * A CSS border or stroke paint value, kept as written.
 */
public class CssBorder {

	public final String value;

	public CssBorder(String value) {
		this.value = value;
	}
}
