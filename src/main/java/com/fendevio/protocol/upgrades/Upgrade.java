/*
 * Converts protocol-upgrade codes between ints, names and payload classes. valueOf accepts a
 * Number, a numeric string, one of the known names, or an "UNKNOWN_PROTOCOL_UPGRADE_0x…" name.
 * toString produces that last form for codes it does not recognise, so for a non-negative unknown
 * code the output of toString goes back through valueOf to the same int. toClass picks the payload
 * type, falling back to UpgradePayload for any other code.
 */
package com.fendevio.protocol.upgrades;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Upgrade {		
	public static final int CONTINUE_UPGRADES = 0;
	public static final int PROTOCOL_VERSION = 1;
	public static final int PACKET_LENGTH = 2;
	public static final int PACKET_RATE = 3;

	public static int FIELD_MSB_INDEX = 14;
	public static int FIELD_LENGTH_BITS = 15;
	
	/**
	 * Builds a new array on each call, so a caller that changes the result does not affect other
	 * callers.
	 */
	public static final int[] values(){
		return new int[]{CONTINUE_UPGRADES, PROTOCOL_VERSION, PACKET_LENGTH, PACKET_RATE};
	}
	
	/**
	 * Tries, in order: null gives -1, a Number is truncated (3.7 gives 3, and a negative Number is
	 * returned as is), a numeric string is truncated ("2.9" gives 2), then known names, then the
	 * hex pattern. Anything else throws IllegalArgumentException. For example, "-3" parses to -3,
	 * skips the early return, matches no name and throws.
	 */
	public static int valueOf( Object value ){
		int intValue = -1;

		if ( value == null ){
			return -1;
		}

		if ( value instanceof Number ){
			return ((Number) value).intValue();
		}

		try {
			// A parse failure leaves intValue at -1, which sends the value on to the name checks
			// below.
			intValue = (int) Double.parseDouble( value.toString() );
		} catch (NumberFormatException e) {	}
		
		if ( intValue >= 0 ){
			return intValue;
		}

		// Locale.ROOT upper-casing lets "packet_rate" match. It also turns toString's "0x" prefix
		// and lower-case hex digits into the upper-case form that the pattern below expects.
		String upgradeName = value.toString().toUpperCase(Locale.ROOT);
		switch (upgradeName) {
			case "CONTINUE_UPGRADES":
				return Upgrade.CONTINUE_UPGRADES;
			case "PROTOCOL_VERSION":
				return Upgrade.PROTOCOL_VERSION;
			case "PACKET_LENGTH":
				return Upgrade.PACKET_LENGTH;
			case "PACKET_RATE":
				return Upgrade.PACKET_RATE;
		}

		// Example: "UNKNOWN_PROTOCOL_UPGRADE_0x1f" becomes "...0X1F" above, group 1 is "1F", and
		// the result is 31. The pattern is compiled again on every call that reaches this point.
		Pattern pattern = Pattern.compile( "UNKNOWN_PROTOCOL_UPGRADE_0X([0-9A-F]+)" );

		Matcher matcher = pattern.matcher(upgradeName);

		if ( matcher.matches() ){
			return Integer.parseInt(matcher.group(1), 16);
		}

		throw new IllegalArgumentException(String.format(Locale.ROOT,"No known protocol upgrade \"%s\" in protocol", upgradeName));
	}

	public static String toString(int upgrade){
		switch (upgrade) {
			case CONTINUE_UPGRADES:
				return "CONTINUE_UPGRADES";
			case PROTOCOL_VERSION:
				return "PROTOCOL_VERSION";
			case PACKET_LENGTH:
				return "PACKET_LENGTH";
			case PACKET_RATE:
				return "PACKET_RATE";
		}

		// Example: 31 gives "UNKNOWN_PROTOCOL_UPGRADE_0x1f".
		return String.format(Locale.ROOT,"UNKNOWN_PROTOCOL_UPGRADE_0x%x", upgrade);
	}



	public static Class<? extends UpgradePayload> toClass(int command) {
		switch (command) {
			case CONTINUE_UPGRADES:
				return ContinueUpgrades.class;
			case PROTOCOL_VERSION:
				return ProtocolVersion.class;
			case PACKET_LENGTH:
				return PacketLength.class;
			case PACKET_RATE:
				return PacketRate.class;
			default:
				return UpgradePayload.class;
		}
	}
}
