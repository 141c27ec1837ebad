package com.fendevio.protocol;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**	Message Delivery.
 */
public class MessageDelivery
{
	/**	Notification.
	 *
	 *	<p>&nbsp;</p>
	 */
	public final static int NOTIFICATION = 0;

	/**	Request.
	 *
	 *	<p>&nbsp;</p>
	 */
	public final static int REQUEST = 1;

	/**	Response.
	 *
	 *	<p>&nbsp;</p>
	 */
	public final static int RESPONSE = 2;

	/**	Rejection.
	 *
	 *	<p>&nbsp;</p>
	 */
	public final static int REJECTION = 3;

	/**	Returns all enums.
	 *
	 *	@return All the enums.
	 */
	public static int[] values()
	{
		// This must list the same values as the constants above.
		return new int[] {0, 1, 2, 3};
	}

	/**	Converts the message delivery to a human readable string.
	 *
	 *	@param  value The message to convert to a string.
	 *
	 *	@return The message delivery as a string.
	 */
	public static String toString(int value)
	{
		switch(value)
		{
		case NOTIFICATION: return "NOTIFICATION";
		case REQUEST: return "REQUEST";
		case RESPONSE: return "RESPONSE";
		case REJECTION: return "REJECTION";
		default:
			break;
		}
		// Unknown values keep their number in hex, so 5 gives "UNKNOWN_MESSAGE_DELIVERY_0x5",
		// which valueOf parses back to 5.
		return String.format(Locale.ROOT, "UNKNOWN_MESSAGE_DELIVERY_0x%x", value);
	}

	/**	Converts the input into a valid message delivery; may throw.
	 *
	 *	@param  input
	 *              The input.
	 *
	 *	@return The message delivery; -1 if the input is null.
	 */
	public static int valueOf(final Object input)
	{
		// Numbers are converted with intValue and are not checked against the known deliveries.
		if (input == null)
			return -1;
		else if (input instanceof Number)
			return ((Number)input).intValue();
		else
		{
			int n = -1;
			/*	Attempt to parse a number as input.
			 */
			try
			{
				/*	Numbers given as text, including ones with a fractional
				 *	part, are accepted and truncated.
				 */
				final double d = Double.parseDouble(input.toString());
				n = (int)d;
				// Negative numbers fall through to the name match below, which none of them
				// satisfies, so they throw.
				if (0 <= n)
					return n;
			}
			catch(final NumberFormatException ex)
			{
				/*	Continue.
				 */
			}
			/*	Attempt to parse text as input.
			 */
			final String s = input.toString().toUpperCase(Locale.ROOT);
			final Pattern pattern;
			switch(s)
			{
			case "NOTIFICATION": n = NOTIFICATION; break;
			case "REQUEST": n = REQUEST; break;
			case "RESPONSE": n = RESPONSE; break;
			case "REJECTION": n = REJECTION; break;
			default:
				/*	The input has been upper-cased, so the hex prefix is "0X".
				 */
				pattern = Pattern.compile("UNKNOWN_MESSAGE_DELIVERY_0X([0-9A-F]+)");
				final Matcher matcher = pattern.matcher(s);
				if (!matcher.matches())
					throw new IllegalArgumentException(String.format(Locale.ROOT, "No known message delivery \"%s\" in protocol", s));
				// The hex digits may give any non-negative int, and the result is not checked
				// against the known deliveries. Digits above 7FFFFFFF throw NumberFormatException.
				n = Integer.parseInt(matcher.group(1), 16);
				break;
			}
			return n;
		}
	}
}
