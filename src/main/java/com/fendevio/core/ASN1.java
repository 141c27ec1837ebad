/*
 * Encodes and decodes a subset of ASN.1 values and maps them to Java objects: Boolean,
 * Integer/Long/BigInteger, BitString, byte[] for OCTET STRING, ObjectIdentifier, ArrayList for
 * SEQUENCE, null for NULL, and Map.Entry for context-specific tags. Decoding starts at parse,
 * which reads the identifier and length octets and then dispatches on tag class and number;
 * parseSequence and parseContextSpecificValue call back into parse, so nested structures recurse.
 * Encoding starts at format, which dispatches on the object's runtime type; each formatter writes
 * the tag, a length from encodeLength and the content, and returns the number of bytes written.
 * ObjectIdentifier keeps a shared static registry, so decoded identifiers pick up the names of
 * earlier named instances with the same arcs.
 */
package com.fendevio.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

public class ASN1
{

    /**
     * Holds the content octets of a BIT STRING together with the count of unused low-order bits in
     * its last octet; bit 0 is the most significant bit of the first octet.
     */
    public static class BitString {
        public final byte[] bits;
        public final int    unused;

        /**
         * The passed array is kept, not copied, and its last octet is masked in place, so a
         * caller's buffer changes when unused is non-zero. Example: unused = 3 gives the mask
         * -1<<3, which keeps the top five bits of the last octet. An empty array with unused > 0
         * throws on the index.
         */
        public BitString(byte[] bits, int unused) {
            this.bits   = bits;
            this.unused = unused;
            // Clear the unused trailing bits of the last octet.
            if (unused > 0)
                bits[bits.length - 1] = Bits.U8(Bits.I8(bits[bits.length - 1])&(-1<<this.unused));
        }

        /**
         * Index 10 reads octet 10>>3 = 1 with mask 1<<(7-2) = 0x20. The index is not checked
         * against length(), so unused trailing bits read as false.
         */
        public boolean get(int index) {
            return ((1<<(7-(index&0x07)))&bits[index>>3]) != 0;
        }

        /**
         * Two octets with 3 unused bits give 16-3 = 13 bits.
         */
        public int length() {
            return (bits.length<<3)-unused;
        }

        @Override
        public boolean equals(Object obj) {
            // Two BitStrings must have the same unused count and identical octets; because the
            // constructor zeroes the unused bits, their original values never affect the result.
            if (obj instanceof BitString) {
                BitString BitString = (com.fendevio.core.ASN1.BitString)obj;
                if (BitString.unused != this.unused) return false;
                return Arrays.equals(this.bits, BitString.bits);
            } else if (obj instanceof byte[]) {
                // A raw byte[] is compared with the octets alone, and a BigInteger through its
                // two's-complement bytes; in both cases the unused count is ignored.
                return Arrays.equals(this.bits, (byte[])obj);
            } else if (obj instanceof BigInteger) {
                return Arrays.equals(((BigInteger)obj).toByteArray(), this.bits);
            } else if (obj instanceof Number) {
                // Numbers match only bit strings of at most 8 octets, which fit in a long; the
                // number is compared with the value Bits.getBits64 extracts from the used bits.
                if (this.bits.length > 8) return false;
                int bytes = Math.min(this.bits.length, 8);
                long num = ((Number)obj).longValue();
                long extracted = Bits.getBytes64(this.bits, 0, bytes);
                int numBits = bytes * 8;
                long actual = Bits.getBits64(extracted, numBits-1, numBits-this.unused);
                return num == actual;
            } else return false;
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that BitString-to-BitString equality compares.
            return this.unused ^ Arrays.hashCode(this.bits);
        }
    }

    /**
     * Holds the arcs of an object identifier and an optional name; named instances go into a
     * static registry, so later instances with the same arcs, such as those built by
     * parseObjectIdentifier, take that name.
     */
    public static class ObjectIdentifier {
        /**
         * Declared before the constants because static fields initialize in textual order; the
         * constructors of ITU_T and the others add to this list and would otherwise find it null.
         */
        final static private ArrayList<ObjectIdentifier> registry = new ArrayList<ObjectIdentifier>();
        final static public  ObjectIdentifier ITU_T            = new ObjectIdentifier("itu-t", 0);
        final static public  ObjectIdentifier ISO              = new ObjectIdentifier("iso", 1);
        final static public  ObjectIdentifier JOINT_ISO_ITU_T  = new ObjectIdentifier("joint-iso-itu-t", 2);

        final public int[] subIdentifiers;
        final public String name;

        /**
         * Always renders the dotted arcs, even when a name is set; an empty arc array throws on
         * index 0.
         */
        public String getOIDString() {
            StringBuffer sb = new StringBuffer();
            sb.append(String.format(Locale.ROOT, "%d", this.subIdentifiers[0]));
            for (int i=1; i<this.subIdentifiers.length; i++) {
                sb.append('.');
                sb.append(String.format(Locale.ROOT, "%d", this.subIdentifiers[i]));
            }
            return sb.toString();
        }

        /**
         * Under the registry lock an existing entry with equal arcs wins: its name is reused and
         * this instance is not registered, so the first name given to a set of arcs sticks. A null
         * or empty name leaves the instance unnamed and unregistered. The arc array is stored as
         * passed.
         */
        public ObjectIdentifier(String name, int... subIdentifiers) {
            this.subIdentifiers = subIdentifiers;
            synchronized(registry) {
                for (ObjectIdentifier oid : registry) {
                    if (Arrays.equals(oid.subIdentifiers, subIdentifiers)) {
                        this.name = oid.name;
                        return;
                    }
                }
                if ((name == null)||(name.isEmpty()))
                    this.name = null;
                else {
                    this.name = name;
                    registry.add(this);
                }
            }
        }

        @Override
        public String toString() {
            // Prefers the name; unnamed identifiers fall back to the same dotted form that
            // getOIDString produces.
            if ((this.name == null)||(this.name.isEmpty())) {
                StringBuffer sb = new StringBuffer();
                sb.append(String.format(Locale.ROOT, "%d", this.subIdentifiers[0]));
                for (int i=1; i<this.subIdentifiers.length; i++) {
                    sb.append(String.format(Locale.ROOT, ".%d", this.subIdentifiers[i]));
                }
                return sb.toString();
            } else return this.name;
        }

        @Override
        public boolean equals(Object obj) {
            // Identifiers are equal by arcs alone, whatever their names; a String matches the name
            // case-insensitively, and an unnamed identifier equals no string.
            if (obj instanceof ObjectIdentifier) {
                return Arrays.equals(this.subIdentifiers, ((ObjectIdentifier)obj).subIdentifiers);
            } else if (obj instanceof String) {
                if ((this.name != null)&&(!this.name.isEmpty()))
                    return this.name.compareToIgnoreCase(obj.toString())==0;
                else return false;
            } else return false;
        }

        @Override
        public int hashCode() {
            // Hashes the arcs only, matching equality between identifiers.
            return Arrays.hashCode(this.subIdentifiers);
        }
    }

    public static class ParseResult
    {
        /**
         * The raw identifier octet: the class in the top two bits, then the constructed flag, then
         * the tag number.
         */
        public int tag;
        /** Length of this value, including the headers. */
        public int length;
        /** The actual parsed value. */
        public Object value;

        public ParseResult() {}
        public ParseResult(int tag, Object value, int length) {
            this.tag    = tag;
            this.value  = value;
            this.length = length;
        }
    }

    /**
     * Parses one value at the start of the array; any bytes after it are ignored.
     */
    public static Object parse(byte[] octets) {
        return parse(octets, 0, octets.length, null).value;
    }

    public static Object parse(byte[] octets, int ofs, int length) {
        return parse(octets, ofs, length, null).value;
    }

    /**
     * length is the number of bytes available from ofs, not the length of the value; the value may
     * be shorter, and result.length reports how many bytes it actually took. A passed result is
     * filled and returned, which lets parseSequence read the consumed length.
     */
    public static ParseResult parse(byte[] octets, int ofs, int length, ParseResult result) {
        if (result == null)
            result = new ParseResult();

        // At least an identifier octet and one length octet must fit inside the array.
        if ((ofs < 0)||(length < 2)||(ofs > octets.length-length))
            throw new IllegalArgumentException("Truncated ASN.1 value.");

        result.tag = Bits.U8(octets[ofs]);
        int valueLength = 0;
        int dataOfs = 2; // ofs+dataOfs is the start of the actual data.

        byte byteLength = Bits.U8(octets[ofs+1]);
        if ((byteLength & 0x80) != 0) {
            // Long form: the low 7 bits give the number of length octets that follow.
            valueLength = byteLength & 0x7f;
            // More than four length octets would not fit an int, and the length octets themselves
            // must lie within the available bytes.
            if ((valueLength > 4)||(valueLength > length-dataOfs))
                throw new IllegalArgumentException("Invalid ASN.1 length encoding.");
            // Example: the header 0x30 0x82 0x01 0x00 gives two length octets, valueLength 256 and
            // dataOfs 4, so result.length is 260.
            valueLength = Bits.getBytes(octets, ofs+2, valueLength);
            dataOfs += byteLength & 0x7f;
        } else {
            valueLength = byteLength;
        }
        if ((valueLength < 0)||(valueLength > length-dataOfs))
            throw new IllegalArgumentException("ASN.1 value length exceeds available data.");
        // Header plus content; callers use it to step to the next value.
        result.length = dataOfs + valueLength;

        // The top two identifier bits select the class, bit 5 is the constructed flag, and the low
        // five bits are the tag number.
        switch (Bits.getBits(result.tag, 7, 2)) {
            case 0: // UNIVERSAL
                result.value = parseUniversal(Bits.testFlag(result.tag, 5), Bits.getBits(result.tag, 4, 5), octets, ofs+dataOfs, valueLength);
                break;

            case 1: // APPLICATION
            case 3: // PRIVATE
                throw new UnsupportedOperationException("Support for APPLICATION and PRIVATE class ASN.1 tags not implemented.");

            case 2: // CONTEXT-SPECIFIC
                // Context-specific content is copied out and parsed as a complete inner value with
                // its own tag and length, so only explicitly tagged content decodes.
                result.value = parseContextSpecificValue(Bits.testFlag(result.tag, 5), Bits.getBits(result.tag, 4, 5), Arrays.copyOfRange(octets, ofs+dataOfs, ofs+dataOfs+valueLength));
                break;
        }

        return result;
    }

    /**
     * The constructed flag is not used; the entry key is the tag number and the value is the
     * decoded inner element, the same shape that formatContextSpecificValue writes back.
     */
    public static Map.Entry<Integer,Object> parseContextSpecificValue(boolean bConstructed, int tag, byte[] octets)  {
        return new AbstractMap.SimpleEntry<Integer,Object>(new Integer(tag), parse(octets));
    }

    /**
     * Only the tag number selects the decoder; the constructed flag matters just for BIT STRING
     * and OCTET STRING. SEQUENCE reaches here as tag 16 from the identifier 0x30.
     */
    public static Object parseUniversal(boolean bConstructed, int tag, byte[] octets, int ofs, int length) {
        switch (tag) {
            case 1:     // BOOLEAN
                return parseBoolean(octets, ofs, length);
            case 2:     // INTEGER
                return parseInteger(octets, ofs, length);
            case 3:     // BIT-STRING
                return parseBitString(bConstructed, octets, ofs, length);
            case 4:     // OCTET-STRING
                return parseOctetString(bConstructed, octets, ofs, length);
            case 5:     // NULL
                return null;
            case 6:     // OBJECT IDENTIFIER
                return parseObjectIdentifier(octets, ofs, length);
            case 16:    // SEQUENCE
                return parseSequence(octets, ofs, length);
        }

        throw new UnsupportedOperationException(String.format(Locale.ROOT, "ASN.1 tag class UNVERSIAL %d not implemented", tag));
    }

    /**
     * Only the first content octet is read; any non-zero value is true, so 0x01 and 0xff both
     * decode as TRUE.
     */
    public static Boolean parseBoolean(byte[] octets, int ofs, int length) {
        return (octets[ofs]==0)?Boolean.FALSE:Boolean.TRUE;
    }

    /**
     * The Java type depends only on the encoded length: up to 4 octets gives Integer, up to 8
     * gives Long, anything longer gives BigInteger, so a Long encoded in 4 or fewer octets parses
     * back as Integer.
     */
    public static Number parseInteger(byte[] octets, int ofs, int length) {
        if (length <= 4)
            return new Integer(Bits.getBytes(octets, ofs, length));
        else if (length <= 8)
            return new Long(Bits.getBytes64(octets, ofs, length));
        return new BigInteger(Arrays.copyOfRange(octets, ofs, ofs+length));
    }

    public static BitString parseBitString(boolean bConstructed, byte[] octets, int ofs, int length) {
        if (bConstructed)
            throw new UnsupportedOperationException("DER requires ASN.1 UNIVERSAL BIT STRING values to use primitive encoding.");
        // The first content octet is the unused-bit count. Example: content 0x07 0x80 gives the
        // single octet 0x80 with 7 unused bits, a 1-bit string whose bit 0 is set.
        return new BitString(Arrays.copyOfRange(octets, ofs+1, ofs+length), Bits.U8(octets[ofs]));
    }

    public static byte[] parseOctetString(boolean bConstructed, byte[] octets, int ofs, int length) {
        if (bConstructed)
            throw new UnsupportedOperationException("DER requires ASN.1 UNIVERSAL OCTET STRING values to use primitive encoding.");

        return Arrays.copyOfRange(octets, ofs, ofs+length);
    }

    /**
     * Each sub-identifier is base-128 and big-endian, with the high bit set on every octet except
     * its last. Example: 0x2a 0x86 0x48 yields 42 and then (6<<7)|0x48 = 840.
     */
    public static ObjectIdentifier parseObjectIdentifier(byte[] octets, int ofs, int length) {
        ArrayList<Integer> subids = new ArrayList<Integer>();
        int sid = 0;
        for (int i=0; i<length; i++) {
            int octet = Bits.I8(octets[ofs+i]);
            sid = (sid<<7)|(octet&0x7f);
            if ((octet & 0x80) == 0) {
                subids.add(new Integer(sid));
                sid = 0;
            }
        }
        // The first encoded sub-identifier packs the first two arcs.
        int[] result = new int[subids.size()+1];
        // The result has one slot more than subids because the first value expands into two arcs.
        // Example: 42 falls in 40..79, so the arcs start 1.2; every value of 80 and above goes to
        // arc 2, where the second arc may exceed 39. Empty content leaves subids empty, and get(0)
        // throws.
        int sid0 = subids.get(0);
        if (sid0 < 40) {
            result[0] = 0;
            result[1] = sid0;
        } else if (sid0 < 80) {
            result[0] = 1;
            result[1] = sid0-40;
        } else {
            result[0] = 2;
            result[1] = sid0-80;
        }
        for (int i=1; i<subids.size(); i++)
            result[i+1] = subids.get(i);
        // With a null name the new instance is not registered, but it takes the name of any
        // registered identifier that has the same arcs.
        return new ObjectIdentifier(null, result);
    }

    /**
     * Decodes consecutive elements until the content is used up; each step advances by the
     * element's full encoded length taken from ParseResult, and an element that overruns the rest
     * makes parse throw.
     */
    public static ArrayList<Object> parseSequence(byte[] octets, int ofs, int length) {
        ArrayList<Object> result = new ArrayList<Object>();

        while (length > 0) {
            ParseResult r = new ParseResult();
            parse(octets, ofs, length, r);
            result.add(r.value);

            ofs += r.length;
            length -= r.length;
        }

        return result;
    }

    // ---------------------------------------------------------------------------------------------
    //                                         FORMATTING
    // ---------------------------------------------------------------------------------------------

    /**
     * Formats an object as an ASN.1 BER encoded byte array.
     * Truly supported types are: null, Boolean, Integer, Long, BigInteger, BitString, byte[], ObjectIdentifier,
     * ArrayList&lt;Object&gt;, and Map.Entry&lt;Integer,Object&gt;.
     * The Map.Entry output is distinct as it implements ASN.1 CONTEXT-SPECIFIC tag encoding. The key is used
     * as the tag value. This must be a positive integer in the range of [0-30]. Values outside this range may
     * or may not cause undefined behavior (You've been warned).
     */
    public static int format(OutputStream os, Object obj) throws IOException {
        // The checks run in this order; null fails every instanceof test and so reaches the NULL
        // case at the end. The returned count covers all bytes written for this value.
        if (obj instanceof Boolean)
            return formatBoolean(os, ((Boolean)obj).booleanValue());

        if (obj instanceof Integer)
            return formatInteger(os, ((Integer)obj).intValue());

        if (obj instanceof Long)
            return formatLong(os, ((Long)obj).longValue());

        if (obj instanceof BigInteger)
            return formatBigInteger(os, (BigInteger)obj);

        if (obj instanceof BitString)
            return formatBitString(os, (BitString)obj);

        if (obj instanceof byte[])
            return formatOctetString(os, (byte[])obj);

        if (obj instanceof ObjectIdentifier)
            return formatObjectIdentifier(os, (ObjectIdentifier)obj);

        // Only ArrayList, not other List types, maps to SEQUENCE; a Map.Entry key must be an
        // Integer, or the cast in formatContextSpecificValue fails.
        if (obj instanceof ArrayList)
            return formatSequence(os, (ArrayList<Object>)obj);

        if (obj instanceof Map.Entry)
            return formatContextSpecificValue(os, (Map.Entry<Integer,Object>)obj);

        if (obj == null)
            return formatNull(os);

        throw new UnsupportedOperationException(String.format(Locale.ROOT, "Don't know how to format %s", obj.getClass().getName()));
    }

    /**
     * Formats an ASN.1 BER object as an array of octets.
     * @see format;
     */
    public static byte[] format(Object obj) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // An IOException from encoding makes this return null instead of throwing.
        try {
            format(os, obj);
            return os.toByteArray();
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Identifier 0x05 with zero length and no content.
     */
    private static int formatNull(OutputStream os) throws IOException {
        os.write(0x05);
        os.write(0x00);
        return 2;
    }

    /**
     * TRUE is written as 0xff, the DER form; parseBoolean accepts any non-zero octet.
     */
    private static int formatBoolean(OutputStream os, boolean value) throws IOException {
        os.write(0x01);
        os.write(0x01);
        os.write((value)?0xff:0x00);
        return 3;
    }

    private static int formatInteger(OutputStream  os, int value) throws IOException {
        os.write(0x02);

        int length = (Bits.msb(value, 32) + 8) / 8; // Figure out how many octets are needed + handles >=0x80.

        // The returned count is the identifier octet, the length header and the content.
        int bytes = 1 + encodeLength(os, length);
        byte[] writebuf = new byte[length];
        Bits.setBytes(value, writebuf, 0, length);
        os.write(writebuf, 0, length);

        return bytes + length;
    }

    private static int formatLong(OutputStream  os, long value) throws IOException {
        os.write(0x02);

        // Same layout as formatInteger, using the 64-bit helpers.
        int length = (Bits.msb(value, 64) + 8) / 8; // Figure out how many octets are needed + handles >=0x80.

        int bytes = 1 + encodeLength(os, length);
        byte[] writebuf = new byte[length];
        Bits.setBytes64(value, writebuf, 0, length);
        os.write(writebuf, 0, length);

        return bytes + length;
    }

    private static int formatBigInteger(OutputStream  os, BigInteger value) throws IOException {
        os.write(0x02);

        // toByteArray already gives the minimal two's-complement form, with a sign octet when
        // needed, so no size calculation is needed here.
        byte[] writebuf = value.toByteArray();

        int bytes = 1 + encodeLength(os, writebuf.length);
        os.write(writebuf, 0, writebuf.length);

        return bytes + writebuf.length;
    }

    private static int formatBitString(OutputStream os, BitString bitString) throws IOException {
        os.write(0x03);
        // The +1 on the length is for the 'un-used' octet at the head of the bit string data.
        int bytes = 1 + encodeLength(os, bitString.bits.length+1);

        // Write the 'un-used' octet by hand before continuing with the actual bit string payload.
        os.write(bitString.unused);

        os.write(bitString.bits, 0, bitString.bits.length);

        return bytes + 1 + bitString.bits.length;
    }

    private static int formatOctetString(OutputStream os, byte[] octets) throws IOException {
        os.write(0x04);

        int bytes = 1 + encodeLength(os, octets.length);
        os.write(octets, 0, octets.length);

        return bytes + octets.length;
    }

    /**
     * Elements are encoded into a buffer first because the length header comes before the content
     * and is not known until every element is written; 0x30 is SEQUENCE with the constructed bit.
     */
    private static int formatSequence(OutputStream os, ArrayList<Object> seq) throws IOException {
        ByteArrayOutputStream seqstream = new ByteArrayOutputStream();
        for (Object obj : seq)
            format(seqstream, obj);
        byte[] octets = seqstream.toByteArray();

        os.write(0x30);
        int bytes = 1 + encodeLength(os, octets.length);
        os.write(octets, 0, octets.length);

        return bytes + octets.length;
    }

    /**
     * Lengths up to 127 use one short-form octet; longer ones write 0x80 plus the octet count,
     * then the length big-endian. Example: 300 needs two octets, so 0x82 0x01 0x2c is written and
     * 3 is returned.
     */
    private static int encodeLength(OutputStream os, int length) throws IOException {
        int bytes = 1;
        int bitLength = (length <= 0x0000007f)?0:
                        (length <= 0x000000ff)?1:
                        (length <= 0x0000ffff)?2:
                        (length <= 0x00ffffff)?3:
                                               4;
        if (bitLength == 0) {
            os.write(length);
        } else {
            os.write(bitLength|0x80);
            for (int i=0; i<bitLength; i++)
                os.write((length>>((bitLength-i-1)*8))&0x00ff);
            bytes += bitLength;
        }
        return bytes;
    }

    /**
     * Writes id in base-128, most significant group first, with the high bit set on every octet
     * except the last; the octet count comes from the highest set bit, at 7 bits per octet.
     * Example: 840 becomes 0x86 0x48.
     */
    private static int encodeSubIdentifier(OutputStream os, long id) throws IOException {
        int byteCount = (Bits.msb(id, 32)-1) / 7 + 1;
        for (int i=0; i<byteCount; i++) {
            os.write(((int)(id >> (byteCount - i - 1) * 7) & 0x7f) | ((i < (byteCount - 1)) ? 0x80 : 0));
        }
        return byteCount;
    }

    /**
     * Writes an explicit context-specific tag: the key keeps its low five bits and 0xa0 sets the
     * context-specific class and the constructed flag, so key 0 becomes 0xa0. The whole inner
     * encoding, with its own tag and length, becomes the content, which parseContextSpecificValue
     * parses back.
     */
    private static int formatContextSpecificValue(OutputStream os, Map.Entry<Integer,Object> value) throws IOException {
        // .getKey() is the ASN.1 context-specific tag number.
        os.write((value.getKey().intValue()&0x1f)|0xa0);
        byte[] octets = format(value.getValue()); // <--- RECURSION!!
        int bytes = 1 + encodeLength(os, octets.length);
        os.write(octets);

        return bytes + octets.length;
    }

    /**
     * The first two arcs share one sub-identifier, arc0*40 + arc1, so 1.2.840 encodes as 42 and
     * then 840; at least two arcs are required.
     */
    private static int formatObjectIdentifier(OutputStream os, ObjectIdentifier oid) throws IOException {
        ByteArrayOutputStream seqstream = new ByteArrayOutputStream();

        encodeSubIdentifier(seqstream, (oid.subIdentifiers[0] * 40) + oid.subIdentifiers[1]);
        for (int i=2; i<oid.subIdentifiers.length; i++)
            encodeSubIdentifier(seqstream, oid.subIdentifiers[i]);

        byte[] octets = seqstream.toByteArray();

        os.write(0x06);
        int bytes = 1 + encodeLength(os, octets.length);
        os.write(octets, 0, octets.length);

        return bytes + octets.length;
    }

}
