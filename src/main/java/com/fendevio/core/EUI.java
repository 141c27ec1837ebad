/*
 * Holds a 6- or 8-byte extended unique identifier as a byte array and converts it to and from
 * longs and hex strings. The array constructors copy at most MAX_LENGTH bytes, the long
 * constructor builds big-endian bytes, and parse reads hex digit pairs with optional separators.
 * isValid rejects wrong lengths, all-zero and all-FF values, and the listed reserved prefixes.
 * compareTo, equals and hashCode all depend on it, so any two invalid instances compare equal and
 * hash to 0. random builds a locally administered value from an OUI and the clock.
 */
package com.fendevio.core;

import java.util.Arrays;
import java.util.Locale;

public class EUI implements Comparable<EUI>, Validatable
{
    /**
     * Returns o cast to EUI, or null when o is null or of another type.
     */
    public static EUI as(Object o) { return (o != null && o instanceof EUI) ? (EUI)o : null; }

    public static final int MAX_LENGTH = 24;

    /**
     * Null for an empty identifier; otherwise bytes run most significant first, copied by the
     * array constructors or filled by the long constructor.
     */
    public final byte[] bytes;

    /**
     * A null array gives length 0, which leaves bytes null instead of throwing.
     */
    public EUI(byte[] bytes) { this(bytes, 0, (bytes != null) ? bytes.length : 0); }
    public EUI(byte[] bytes, int length) { this(bytes, 0, length); }
    public EUI(byte[] bytes, int start, int length)
    {
        // Longer input is truncated, so 30 bytes from start keep only 24; a zero or negative
        // length yields null bytes.
        if (length > 0)
            this.bytes = Arrays.copyOfRange(bytes, start, start + Math.min(length, MAX_LENGTH));
        else
            this.bytes = null;
    }

    public EUI(long value)
    {
        // Uses 8 bytes only when the top 16 bits are non-zero, so 0x0000AABBCCDDEEFF becomes the 6
        // bytes AA:BB:CC:DD:EE:FF.
        if (0 != (((value >> 48) & 0xFFFF)))
        {
            this.bytes = new byte[8];
            this.bytes[0] = (byte)((value  >> 56) & 0xFF);
            this.bytes[1] = (byte)((value  >> 48) & 0xFF);
            this.bytes[2] = (byte)((value  >> 40) & 0xFF);
            this.bytes[3] = (byte)((value  >> 32) & 0xFF);
            this.bytes[4] = (byte)((value  >> 24) & 0xFF);
            this.bytes[5] = (byte)((value  >> 16) & 0xFF);
            this.bytes[6] = (byte)((value  >>  8) & 0xFF);
            this.bytes[7] = (byte)(value & 0xFF);
        }
        else
        {
            this.bytes = new byte[6];
            this.bytes[0] = (byte)((value  >> 40) & 0xFF);
            this.bytes[1] = (byte)((value  >> 32) & 0xFF);
            this.bytes[2] = (byte)((value  >> 24) & 0xFF);
            this.bytes[3] = (byte)((value  >> 16) & 0xFF);
            this.bytes[4] = (byte)((value  >>  8) & 0xFF);
            this.bytes[5] = (byte)(value & 0xFF);
        }
    }

    /**
     * Empty identifier with null bytes, which isValid reports as false and toString renders as an
     * empty string.
     */
    public EUI() { this(null); }

    @Override
    public Object clone() { return new EUI(this.bytes); }

    @Override
    public boolean isValid()
    {
        if (this.bytes == null) return false;
        // Only the 6- and 8-byte forms can be valid, so a 7-byte result from parse fails here.
        if (this.bytes.length != 6 && this.bytes.length != 8)
            return false;
        
        // reserved 6-byte prefixes 00:00:5E, 01:00:5E and 33:33
        if (this.bytes.length == 6)
            if ((this.bytes[0] == 0 && this.bytes[1] == 0 && toUnsignedInt(this.bytes[2]) == 94) ||
                (toUnsignedInt(this.bytes[0]) == 1 && toUnsignedInt(this.bytes[1]) == 0 && toUnsignedInt(this.bytes[2]) == 94) ||
                (toUnsignedInt(this.bytes[0]) == 51 && toUnsignedInt(this.bytes[1]) == 51))
            return false;
        
        // reserved 8-byte prefixes 02:00:5E and 03:00:5E
        if (this.bytes.length == 8)
            if ((this.bytes[0] == 2 && this.bytes[1] == 0 && toUnsignedInt(this.bytes[2]) == 94) ||
                (toUnsignedInt(this.bytes[0]) == 3 && toUnsignedInt(this.bytes[1]) == 0 && toUnsignedInt(this.bytes[2]) == 94))
                return false;

        // Each non-zero byte clears zeros and each byte other than FF clears ones, so only all-00
        // or all-FF values leave a flag set.
        boolean zeros = true, ones = true;
        for (int i = 0; i < this.bytes.length; i++)
        {
            if (this.bytes[i] != 0) zeros = false;
            if (toUnsignedInt(this.bytes[i]) != 0xFF) ones = false;
        }
        return zeros == false && ones == false;
    }

    @Override
    public boolean makeValid() { return this.isValid(); }

    @Override
    public String toString() { return this.toString(":"); }

    /**
     * Writes two uppercase hex digits per byte, high nibble first, so bytes 0A and 1B with ":"
     * give 0A:1B; when Strings.isNullOrEmpty(delimiter) holds, the digits are joined directly.
     */
    public String toString(String delimiter)
    {
        if (this.bytes == null || this.bytes.length < 1) return "";
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < this.bytes.length; i++)
        {
            if (i > 0 && !Strings.isNullOrEmpty(delimiter))
                buffer.append(delimiter);
            buffer.append(toHexDigit((toUnsignedInt(this.bytes[i]) >> 4) & 0x0F));
            buffer.append(toHexDigit((toUnsignedInt(this.bytes[i])) & 0x0F));
        }
        return buffer.toString();
    }
    
    public static int compare(EUI eui1, EUI eui2)
    {
        // A null first argument is handled by swapping the operands and negating the result; two
        // nulls compare as 0.
        if (eui1 == null) return eui2 == null ? 0 : eui2.compareTo(eui1) * -1;
        return eui1.compareTo(eui2);
    }

    @Override
    public int compareTo(EUI other)
    {
        // Null or invalid identifiers sort after every valid one, and any two invalid ones compare
        // as 0, which equals treats as equal.
        if (other == null || !other.isValid()) return this.isValid() ? -1 : 0;
        if (!this.isValid()) return 1;

        // Among valid identifiers, 6-byte ones precede 8-byte ones before any byte is read; equal
        // lengths compare bytes unsigned, so 0x80 sorts above 0x7F.
        if (this.bytes.length < other.bytes.length) return -1;
        if (this.bytes.length > other.bytes.length) return 1;

        for (int i = 0; i < this.bytes.length; i++)
        {
            final int thisByte = toUnsignedInt(this.bytes[i]);
            final int otherByte = toUnsignedInt(other.bytes[i]);
            if (thisByte < otherByte) return -1;
            if (thisByte > otherByte) return 1;
        }

        return 0;
    }

    @Override
    public int hashCode()
    {
        int h = 0;
        if (this.isValid()) for (int i = 0; i < this.bytes.length; i++)
        {
            int s = (i * 13) % 11;  // 0, 2, 4, 6, 8, 10, 1, 3, 5, 7, 9, repeat...
            // Rotates h left by s bits; the mask keeps only the s bits brought down by the
            // arithmetic right shift. With s of 0, Java reduces the shift count 32 to 0, so the
            // mask is zero and h is unchanged.
            h = (h << s) | ((h >> (32 - s)) & ~(0xFFFFFFFF << (32 - s)));
            h ^= toUnsignedInt(this.bytes[i]);
        }
        // Clears the sign bit so the hash is never negative; invalid identifiers hash to 0, which
        // matches equals.
        return Integer.MAX_VALUE & h;
    }

    @Override
    public boolean equals(Object o) { return this.compareTo(EUI.as(o)) == 0; }

    public long toLong()
    {
        if (this.bytes == null) return 0;
        // Packs the bytes big-endian, so a 6-byte value leaves the top 16 bits zero and the long
        // constructor rebuilds the same 6 bytes.
        long value = 0;
        for (int i = 0; i < this.bytes.length; i++)
            value = (value << 8) | toUnsignedInt(this.bytes[i]);
        return value;
    }

    public static EUI parse(String payload)
    {
        // Blank input gives an empty, invalid EUI rather than an exception.
        if (Strings.isNullOrWhiteSpace(payload)) return new EUI();
        byte[] bytes = new byte[8];
        int i = 0, pos = 0;
        boolean error = false, prevIsDigit = true, prevQuartet = false;
        int quartet = 0;
        // A leading 0x or 0X is skipped only when more characters follow it.
        if (payload.length() > 2 && payload.charAt(0) == '0' && (payload.charAt(1) == 'X' || payload.charAt(1) == 'x'))
            pos += 2;
        for (; pos < payload.length(); pos++)
        {
            final char ch = payload.charAt(pos);
            if (Character.isWhitespace(ch))
            {
                // Whitespace is allowed between bytes but fails inside one, so "AB CD" gives two
                // bytes while "A B" throws.
                if (prevQuartet) { error = true; break; }
                continue;
            }
            // Any hex digit switches back to digit mode, so separators are optional: "AABB" and
            // "AA:BB" both give two bytes.
            if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F') || (ch >= 'a' && ch <= 'f'))
                prevIsDigit = true;
            if (prevIsDigit)  // expecting a digit?
            {
                byte nibble = 0;
                if (ch >= '0' && ch <= '9') nibble = (byte)(ch - '0');
                else if (ch >= 'A' && ch <= 'F') nibble = (byte)(ch - 'A' + 10);
                else if (ch >= 'a' && ch <= 'f') nibble = (byte)(ch - 'a' + 10);
                else { error = true; break; }
                if (prevQuartet == false)  // first quartet of a quartet pair
                {
                    quartet = nibble;
                    prevQuartet = true;
                }
                else  // second quartet of a quartet pair
                {
                    // A ninth byte is an error because the buffer holds eight.
                    if (i >= bytes.length) { error = true; break; }
                    bytes[i++] = (byte)(((quartet << 4) & 0xF0) | (nibble & 0xF)); 
                    prevQuartet = prevIsDigit = false;
                }
            }
            else if (ch == ':' || ch == '-' || ch == '.')  // separator allowed only after a complete byte
                prevIsDigit = true;
            else
            { error = true; break; }
        }
        // Fails when input ends mid-byte, ends after a separator, or holds no byte; in "AA:" the
        // trailing colon leaves prevIsDigit true.
        if (prevQuartet || prevIsDigit || i < 1)
            error = true;
        // The reported index is where scanning stopped, or the input length for errors found after
        // the loop.
        if (error)
                throw new IllegalArgumentException(
                        String.format(Locale.ROOT, "Invalid EUI \"%s\" at character index %d", payload, pos));
        // May hold 1 to 8 bytes; lengths other than 6 or 8 parse successfully but fail isValid.
        return new EUI(bytes, 0, i);
    }

    private static int toUnsignedInt(byte b) { return b & 0xFF; }
    /**
     * Maps 0 to 9 to digits and 10 to 15 to uppercase A to F, and anything else to the NUL
     * character; toString passes only nibbles already masked to 0x0F.
     */
    private static char toHexDigit(int value)
    {
        if (value >= 0 && value <= 9)
            return (char)(value + '0');
        else if (value >= 10 && value <= 15)
            return (char)((value + 'A') - 10);
        return 0;
    }

    public boolean isLocallyAdministered() { return isLocallyAdministered(this.toLong()); }

    /**
     * Tests bit 41 of the packed long, which is the 0x02 bit of the first byte of a 6-byte EUI and
     * falls in the third byte of an 8-byte one.
     */
    public static boolean isLocallyAdministered(long value) { return 0 != ((value >> 24) & LOCALLY_ADMINISTERED_OUI_BIT); }

    public static EUI random() { return random(0); }
    public static EUI random(int oui)
    {
        // An OUI that is zero, negative, or 0xFFFFFF or above is replaced by a random one in 1 to
        // 0xFFFFFE; a few specific draws, including any 0x3333xx, become 629.
        if (oui <= 0 || oui >= 0xFFFFFF)
        {
            oui = Math.max(1, Math.min(0xFFFFFE, (int)(Math.random() * 16777215)));
            if (oui == 94 || oui == 65630 || oui == 131166 || (oui & 0xFFFF00) == 0x333300)
                oui = 629;
        }

        // Sets bit 17 so isLocallyAdministered reports true; after the 24-bit shift the top 16
        // bits stay zero, so the long constructor yields 6 bytes.
        long bytes = oui | LOCALLY_ADMINISTERED_OUI_BIT;
        bytes <<= 24;  // OUI in the upper three bytes
        // Only the low 24 bits of milliseconds since a fixed epoch are kept, so the suffix wraps
        // every 16,777,216 ms (about 4.66 hours).
        bytes |= (0xFFFFFF & (System.currentTimeMillis() - MIDNIGHT_UTC_ON_JANUARY_1ST_2014));  // low three bytes from the clock
        return new EUI(bytes);
    }

    private static final long MIDNIGHT_UTC_ON_JANUARY_1ST_2014 = 1388534400000L;
    public static final int SMART_TECHNOLOGIES_OUI = 629;
    private static final int LOCALLY_ADMINISTERED_OUI_BIT = 1 << 17;

    public static boolean isValidEui(long eui)
    {
        // Works on packed longs as toLong gives them, where a 6-byte EUI fills the low 48 bits;
        // zero, 48 one-bits and 64 one-bits are rejected.
        if (eui == 0 || eui == 0xFFFFFFFFFFFFL  || eui == 0xFFFFFFFFFFFFFFFFL) return false;
        // For a 48-bit value, 0x00005E123456 masks to 0x00005E000000, which equals 94 << 24, so it
        // is rejected.
        if ((eui & 0xFFFFFFFFFF000000L) == (94 << 24)) return false;  // 00:00:5E prefix
        if ((eui & 0xFFFFFFFFFF000000L) == (0x01005EL << 24)) return false;  // 01:00:5E prefix
        if ((eui & 0xFFFFFFFF00000000L) == (0x3333L << 32)) return false;  // 33:33 prefix
        // 8-byte prefixes are tested against the top three bytes of the full 64 bits.
        if ((eui & 0xFFFFFF0000000000L) == (0x02005EL << 40)) return false;  // 02:00:5E prefix of an 8-byte EUI
        if ((eui & 0xFFFFFF0000000000L) == (0x03005EL << 40)) return false;  // 03:00:5E prefix of an 8-byte EUI
        return true;
    }
}
