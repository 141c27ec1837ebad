package com.fendevio.core;

/**
 * A CSS length such as "12.5px" or "40"; dimension is its number, NaN when there is none.
 */
public class CssDimension {

	public final double dimension;

	public CssDimension(String value) {
		double result = Double.NaN;
		if(value != null) {
			String number = value.trim().replaceFirst("^([-+]?[0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?).*$", "$1");
			try {
				result = Double.parseDouble(number);
			}
			catch(NumberFormatException e) {
				result = Double.NaN;
			}
		}
		this.dimension = result;
	}
}
