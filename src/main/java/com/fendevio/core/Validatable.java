package com.fendevio.core;

/**
 * A value that can tell whether it is valid and try to make itself so.
 */
public interface Validatable {

	boolean isValid();

	/** Returns whether the value is valid afterwards. */
	boolean makeValid();
}
