package com.norletor.kapp.rclogger;

import java.util.Locale;

/**
 * This utility class provides tools for working with floating points including
 * conversion to strings.
 *
 */
public class Decimals {
	/** 
	 * Indicates a double's maximum precision.
	 * 
	 * When placesBeforeDecimalPoint or placesAfterDecimalPoint is called, if the
	 * double in question's decimals after the point exceed or equal MAX_DECIMAL_PLACES
	 * we will consider it precision limited and up the decimals after point to MAX_DECIMAL_PLACES.
	 * 
	 * For reference a float has 7.224719895936563 decimal places of accuracy.
	 */
	public static final int   MAX_DECIMAL_PLACES = 11;
	public static final double EPSILON = Math.pow(2.0, -33.0);
	
	/**
	 * @param value The value to check
	 * @return The number of places after the decimal ignoring the least significant zeros.
	 */
	public static int placesAfterDecimalPoint(double value)
	{
		if(Double.isInfinite(value) || Double.isNaN(value))
		{
			return 0;
        }
        for(int i = 0; i < MAX_DECIMAL_PLACES; i++)
        {
        	double power = Math.pow(10.0, i);
        	double number = value * power;
        	double delta = Math.abs(number - Math.round(number)) / power;
        	if(delta <= EPSILON)
        	{
        		return i;
        	}
        }
        return MAX_DECIMAL_PLACES;
	}

	/**
	 * @param value The value to check
	 * @return The number of places before the decimal excluding the leading zeros.
	 */
	public static int placesBeforeDecimalPoint(double value)
	{
		if(Double.isInfinite(value) || Double.isNaN(value))
		{
			return 0;
        }
		if(value < 1.0 && value > -1.0)
		{
			return 1;
		}

		for(int i = 0; i < MAX_DECIMAL_PLACES; i++)
		{
			double value10 = value / Math.pow(10.0, i);
			if(value10 < 1.0 && value10 > -1.0)
			{
				 return i;
			}
		}
        return MAX_DECIMAL_PLACES;
	}
	
	/**
	 * @param value A floating point number to covert to string or null
	 * @return String representation of value or "NaN" if null
	 */
	public static String toString(Double value)
	{
		if(value == null)
		{
			return "NaN";
		}
		return toString(value.doubleValue());
	}
	
	/**
	 * Converts a double to a string. If decimals are required they
	 * are added with no leading or trailing zeros.
	 * @param value Double value to convert
	 * @return string representation
	 */
	public static String toString(double value)
	{
		if(Double.isNaN(value))
		{
			return "NaN";
		}
		if(Double.isInfinite(value))
		{
			if(value < 0)
			{
				return "-Infinity";
			}
			return "Infinity";
		}
		
		int places = placesAfterDecimalPoint(value);
		if (places < 1)
		{
			return Long.toString((long) value);
		}
		
		String format = String.format(Locale.ROOT, "%%.%df", places);
		return String.format(Locale.ROOT, format, value);
	}

	/** 
	 * @param x a value.
	 * @param y another value.
	 * @return True if they are within EPSILON of each other.  False otherwise.
	 */
	public static boolean approximatelyEqual(double x, double y)
	{
		if(Double.isNaN(x) || Double.isNaN(y))
		{
			return false;
		}
		if(Double.isInfinite(x) || Double.isInfinite(y))
		{
			return false;
		}
		
		return (Math.abs(x - y) <= EPSILON);
	}
	
	/**
	 * Implements Integer.toBinaryString with zero fill support. The value is left
	 * zero padded to the width specified. If the value is longer, its width is
	 * increased to accommodate the value's width.
	 * 
	 * @param value The value to convert to a string
	 * @param width The minimum width of the result
	 * @return The binary representation of the value.
	 */
	public static String toBinaryString(int value, int width)
	{
		String result = Integer.toBinaryString(value);
		if(result.length() >= width)
		{
			return result;
		}
	
		StringBuffer buffer = new StringBuffer();
		for(int count = width - result.length(); count > 0; count--)
		{
			buffer.append('0');
		}
		buffer.append(result);
		return buffer.toString();
	}
}
