package com.fendevio.core;

/**
 * A box through which a method hands a value back to its caller.
 */
public class OutputParameter<T> {

	public T value;
}
