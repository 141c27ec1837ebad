/*
 * Converts integers of up to 53 bits to and from short, case-insensitive strings built only from
 * characters that cannot be mistaken for each other. A value first has its bits permuted and
 * partly inverted by the pattern of one of three fixed formats (34, 48 or 53 bits). The scrambled
 * bits are then cut into chunks. The top 3 bits pick a format-specific initial letter, which also
 * identifies the format when parsing, and each later chunk becomes one character from an 8-digit
 * or a 32-symbol alphabet. Parsing reverses both steps, folding case and look-alike characters and
 * skipping group separators.
 */
package com.fendevio.core;

import java.util.Locale;

public class Identifiers {
    /**
     * A 5-bit chunk value is an index into this string, and parsing maps back with indexOf, so the
     * 32 characters must stay distinct.
     */
    private static final String FIVE_BIT_CHARS = "az9by8c7xd6wev4fu3g2thsjrkqmpno5"; // omits i, l, 0 and 1
    /**
     * A 3-bit chunk value indexes this string: value 0 is '2' and value 7 is '9'.
     */
    private static final String THREE_BIT_CHARS = "23456789";                       // digits 2 to 9
    
    /*
     * Permutes the bits of value according to the format's scrambling pattern; a negative
     * pattern entry takes the bit at that (absolute) position inverted.
     */
    public static long scramble( long value, int bitlength ) {
        // bitlength must be 34, 48 or 53; any other length finds no format and the call fails.
        Format f = Format.formatWithLength( bitlength );
        
        long sb = 0;
        
        // Pattern entry i supplies output bit bitLength-1-i, so the first entry becomes the most
        // significant bit. In the 34-bit format, entry 5 is -29, so output bit 28 is input bit 29
        // inverted. An entry of 0 cannot carry a sign, so bit 0 is never inverted.
        for( int i=0; i<f.bitLength; ++i ) {
            int val = f.scramblingPattern[i], dir = val < 0 ? -1 : 1;
            long bit = (value >> val * dir) & 1;
            if( val < 0 ) bit = ~bit & 1;
            
            sb = (sb << 1) | bit;
        }
        
        return sb;
    }
    
    /**
     * Uses the smallest format whose range holds value; a value above 2^53-1 matches no format.
     */
    public static long scramble( long value ) {
        Format f = Format.formatWithMaxValue( value );
        
        return scramble( value, f.bitLength );
    }
    
    /*
     * and we reverse the process to unscramble:
     */
    public static long unscramble( long value, int bitlength ) {
        Format f = Format.formatWithLength( bitlength );
        
        long result = 0;
        
        // Output bit bitLength-1-i goes back to position |pattern[i]| and is inverted again where
        // the entry is negative. This exactly inverts scramble as long as the pattern lists every
        // position below bitLength once, as the 34-bit pattern does.
        for( int i=0; i<f.bitLength; ++i ) {
            int val = f.scramblingPattern[i], dir = val < 0 ? -1 : 1;
            long j = f.bitLength - 1 - i, bit = (value >> j) & 1;
            if( val < 0 ) bit = ~bit & 1;
            
            result |= bit << val * dir;
        }
        
        return result;
    }
    
    /**
     * The format is chosen from the scrambled value's size, so a scrambled value whose top bits
     * happen to be zero can fall to a smaller format than the one that produced it; pass the
     * bitlength when it is known.
     */
    public static long unscramble( long value ) {
        Format f = Format.formatWithMaxValue( value );
        
        return unscramble( value, f.bitLength );
    }
    
    public static String format( long value, int bitlength, String groupSeparator ) {
        Format f = Format.formatWithLength( bitlength );
        value = scramble( value, f.bitLength );
        
        StringBuffer result = new StringBuffer();
        // Chunk 0 is 3 bits wide, so shifting by bitLength-3 (31 for the 34-bit format) leaves the
        // top 3 bits, and & 7 picks one of the eight initials.
        result.append( f.initials.charAt((int)(value >> (f.bitLength
            - f.chunks[0].length)) & 7) );
        
        for( int i=1; i<f.chunks.length; ++i ) {
            // rshift is the chunk's lowest bit position: for chunk 1 of the 34-bit format, msb 30
            // and length 5 give a shift of 26 and a mask of 31.
            int rshift = f.chunks[i].msb - f.chunks[i].length + 1, mask = (int)~(-1L << f.chunks[i].length);
            
            // A separator goes only before chunks flagged by a negative width in Format.ALL, and
            // only when a separator string is given.
            if( groupSeparator != null && f.chunks[i].separator ) result.append( groupSeparator );
            // Chunks of 3 bits or fewer use the digit alphabet; tryParse must choose the alphabet
            // by the same test.
            result.append( (f.chunks[i].length <= 3 ? THREE_BIT_CHARS : FIVE_BIT_CHARS).charAt((int)(value >> rshift) & mask) );
        }
        
        return result.toString();
    }
    
    public static String format( long value, int bitlength ) {
        return format( value, bitlength, null );
    }
    
    /**
     * The string length follows from the value: up to 2^34-1 gives 8 characters, up to 2^48-1
     * gives 10, and up to 2^53-1 gives 13.
     */
    public static String format( long value ) {
        Format f = Format.formatWithMaxValue( value );
        
        return format( value, f.bitLength, null );
    }
    
    /**
     * scrambled holds the chunk bits before unscrambling, result the decoded value, length the
     * characters consumed and bitlength the format's width; the fields are filled only when
     * success is true.
     */
    public static class ParseResult {
        public long scrambled, result;
        public int length, bitlength;
        public boolean success = false;
    }
    
    /**
     * Returns a lowercase letter or a digit 2-9, '.' for an accepted group separator, or '?' for
     * anything else.
     */
    private static char toLower( char c ) {
        // lowercase letters and non-ambiguous digits pass through:
        if( 'a' <= c && c <= 'z' && c != 'i' && c != 'l' || '2' <= c && c <= '9' ) return c;
        // downcase any uppercase letters:
        if( 'A' <= c && c <= 'Z' ) return toLower( (char)((c-'A') + 'a') );
        // ambiguous symbols -- input correction:
        if( c == '0' ) return 'o'; // never zero
        // Reached for 'i' and 'l' directly, and for 'I' and 'L' through the recursive call above,
        // so all four read as 'j'.
        if( c == 'i' || c == 'l' ) return 'j'; // never i, l
        if( c == '1' ) return 'j'; // never one
        // allow standard group delimiters (others are illegal):
        if( (c == '.') || (c == '-') || (c == '_') || (c == ':') ) return '.';
        
        return '?'; // illegal character - not a lower-case alpha-numeric
    }
    
    /**
     * offset must index a character of value. On failure this returns a ParseResult with success
     * false instead of throwing.
     */
    public static ParseResult tryParse( String value, int offset ) {
        ParseResult result = new ParseResult();
        char c;
        
        // A string made only of separators runs out here and fails.
        while( (c = toLower(value.charAt(offset))) == '.' ) {
            if( value.length() <= ++offset )
                return result;
        }
        
        // The initial sets are disjoint, so the first character alone fixes the format; '?' and
        // digits match none.
        Format f = Format.formatWithInitial( c );
        
        if( f == null ) return result;
        
        int bits, fragitr, i, j;
        
        if( f.initials.indexOf( c ) < 0 ) return result;
        
        // For example, 'c' is index 2 in the 34-bit initials, giving top bits 010.
        long scrambled = f.initials.indexOf( c ); // the initial character encodes the top bits
        fragitr = 1;
        
        // The loop stops once every chunk is filled, so characters after the identifier are left
        // unread. Separators are skipped wherever they appear, not only at flagged positions.
        for( i=offset+1; fragitr<f.chunks.length && i<value.length(); ++i ) {
            if( (c = toLower(value.charAt(i))) == '.' )
                continue;
            
            bits = f.chunks[fragitr].length;
            
            bits = bits < 0 ? -bits : bits; // make positive to simplify next
            
            // lookup character in the alphabet...
            j = (3 >= bits ? THREE_BIT_CHARS : FIVE_BIT_CHARS).indexOf( c );
            
            // bail if caller sent a character not in set
            if( j < 0 ) return result;
            
            // Each chunk goes below the bits read so far, mirroring format's shifts: scrambled 2
            // followed by 'z' (index 1) in a 5-bit chunk gives 2<<5|1 = 65.
            scrambled = (scrambled << bits) | j;
            
            fragitr++;
        }
        
        if( fragitr < f.chunks.length ) return result;
        
        result.scrambled = scrambled;
        result.result = unscramble( result.scrambled, f.bitLength );
        // Counts from the first non-separator character and includes separators inside the
        // identifier.
        result.length = i - offset;
        result.bitlength = f.bitLength;
        result.success = true;
        
        return result;
    }
    
    public static ParseResult tryParse( String value ) {
        return tryParse( value, 0 );
    }
    
    /**
     * normalize lower-cases the string, corrects ambiguous characters and drops group separators,
     * without decoding the identifier as {@link #tryParse(String, int)} does.
     * @param v
     * @return null if the string contains an illegal character or does not have the length of a known format.
     */
    public static String normalize( String v ) {
        int i;
        char c;
        StringBuffer result = new StringBuffer();
        
        for( i=0; i < v.length(); ++i ) {
            if( (c = toLower(v.charAt(i))) == '.' )
                continue;
            if( c == '?' ) return null;
            result.append(c);
        }
        
        // Only the character count is checked against the format chosen by the initial, not which
        // alphabet each position uses, so a normalized string can still fail tryParse. An empty or
        // separator-only string yields null.
        if( 1 <= result.length() ) {
            Format f = Format.formatWithInitial( result.charAt(0) );
            if( f != null && result.length() == f.stringLength )
                return result.toString();
        }
        
        return null;
    }
    
    /**
     * The consumed length is not compared with v's length, so characters after a complete
     * identifier are not checked.
     */
    public static long parse( String v ) {
        ParseResult r = tryParse( v );
        
        if( !r.success )
            throw new IllegalArgumentException(String.format( Locale.ROOT, "String \"%s\" is not an identifier", v ));
        
        return r.result;
    }
    
    /**
     * Always uses the 48-bit format, which gives 10 characters with no separators.
     */
    public static String format( EUI eui ) {
        if( eui == null ) return "";
        
        return format( eui.toLong(), 48 );
    }
    
    public static class Format {
        /**
         * msb is the highest scrambled-bit position the chunk covers and length is its width;
         * separator marks that formatting puts a group separator before it.
         */
        public static final class Chunk {
            public final int msb, length;
            public final boolean separator;
            public Chunk( int msb, int length, boolean separator ) { this.msb=msb; this.length=length; this.separator=separator; }
        }
        
        public final int bitLength;
        public final long maxValue;
        public final String initials;
        public final Chunk[] chunks;
        /**
         * One character per chunk, separators not counted.
         */
        public final int stringLength;
        public final int[] scramblingPattern;
        
        public Format( int bl, String initials, int[] bitStructure, int[] pattern ) {
            this.bitLength = bl;
            // For example, bl 34 gives 2^34-1 = 17179869183, which formatWithMaxValue compares
            // against.
            this.maxValue = (1L << this.bitLength) - 1L;
            this.initials = initials;
            this.chunks = new Chunk[bitStructure.length];
            this.stringLength = bitStructure.length;
            
            // Chunks are laid out from the top bit down, so widths 3 and 5 give msb 33 and 30 in
            // the 34-bit format. The widths of every format in ALL sum to its bit length, so the
            // last chunk ends at bit 0.
            int msb = this.bitLength - 1;
            for( int i=0; i<bitStructure.length; ++i ) {
                boolean sep = bitStructure[i] < 0;
                int bits = bitStructure[i] * (sep ? -1 :  1);
                
                this.chunks[i] = new Chunk( msb, bits, sep );
                msb -= bits;
            }
            this.scramblingPattern = pattern;
        }
        
        public static Format formatWithLength( int bl ) {
            for( int i=0; i<ALL.length; ++i )
                if( bl == ALL[i].bitLength ) return ALL[i];
            
            return null;
        }
        
        /**
         * ALL is ordered by increasing width, so this returns the smallest format that holds v,
         * matches a negative v to the first format, and returns null above 2^53-1.
         */
        public static Format formatWithMaxValue( long v ) {
            for( int i=0; i<ALL.length; ++i )
                if( v <= ALL[i].maxValue ) return ALL[i];
            
            return null;
        }
        
        /**
         * The initial sets are disjoint, so at most one format matches.
         */
        public static Format formatWithInitial( char i ) {
            for( int j=0; j<ALL.length; ++j )
                if( ALL[j].initials.indexOf( i ) >= 0 ) return ALL[j];
            
            return null;
        }
        
        /**
         * formatWithMaxValue takes the first entry that fits, so the entries must stay in
         * increasing bit length. Each scrambling pattern has one entry per bit.
         */
        public static final Format[] ALL = new Format[] {
            new Format( 34, "abcdefgh",
                new int[] {
                    3, // initial state bits, leading set of 8 chars
                    5, 3, 5,-5, 3, 5, 5 // negative: chunk is preceded by a group separator
                }, // 8 chunks
                new int[] {
                    33, 14, 0, 26, 30, -29, 1, 27, 2, 18, -25, 11, 31, 17, 3,
                    -19, 10, -16, 4, 21, 22, 8, -28, 5, 13, 20, 9, 6, -24, 32, 15, 7, 23, -12
                }
            ),
            new Format( 48, "zyxwvuts",
                new int[] {
                    3, // initial state bits, leading set of 8 chars
                    5, 5, 5, 5, -5, 5, 5, 5, 5 // negative: chunk is preceded by a group separator
                }, // 10 chunks
                new int[] {
                    23, -15, 0, 13, -41, -32, -39, 1, 46, -10, -44, -47, 2, 43, 28,
                    -33, -17, 3, -14, 36, -20, -37, 4, -35, -30, 42, -31, 5, 25, 18, -34, -27, 6,
                    16, 22, -26, -38, 7, 19, 24, 45, -11, 8, 40, -29, 21, 12, 9
                }
            ),
            new Format( 53, "jkmnopqr",
                new int[] {
                    3, // initial state bits, leading set of 8 chars
                    5, 3, 5,-5, 3, 5, 5, 3, -5, 5, 3, 3 // negative: chunk is preceded by a group separator
                }, // 13 chunks
                new int[] {
                    48, -15, 0, -50, 19, 20, -49, 1, -30, -12, -28, 29, 2,
                    -35, 23, 39, -22, 3, 47, 18, 21, 43, 4, -32, -34, -36, -40, 5, -33, 37, -31, -24,
                    6, -26, -11, 45, -17, 7, -25, -14, 51, 44, 8, 41, -16, 13, -27,
                    9, 52, 46, -38, 42, 10
                }
            )
        };
    }
}
