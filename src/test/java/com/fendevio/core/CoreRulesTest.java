/*
 * Checks the core helpers against worked values. An NTP packet is rebuilt from its own bytes, and
 * the bit and byte helpers read and write fields given as a highest bit and a count. JSON written
 * compact and pretty must read back through org.json. The semicolon option strings and the lenient
 * and strict boolean parsers are exercised, and UTF-8 is written into fixed-width fields.
 */
package com.fendevio.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoreRulesTest {

	@Test
	public void bitFieldsAndBigEndianBytesRoundTripThroughNtpPacket() throws Exception {
		// NTP packs leap/version/mode/stratum/poll into bit fields and reads precision as signed.
		NTP ntp = new NTP().setLeap(3).setVersion(4).setMode(3).setStratum(2).setPoll(6).setPrecision(-20)
				.setRootdelay(-2).setOrg(0x8123456789abcdefL).setXmt(42);
		// Rebuilding from getBytes must keep every field. precision comes back as -20, so it is
		// read as signed, and org keeps its top bit as a full 64-bit value.
		NTP back = new NTP(ntp.getBytes());
		assertEquals(ntp.toString(), back.toString());
		assertEquals(-20, back.precision());
		assertEquals(0x8123456789abcdefL, back.org());

		// 0x7c is 0111 1100, and bits 6 down to 2 are all ones, giving 0x1f; the next line reads
		// the top byte of a 32-bit word the same way.
		assertEquals(0x1f, Bits.getBits(0x7c, 6, 5));
		assertEquals(0xff, Bits.getBits(0xff000000, 31, 8));
		// Value 1 goes into bits 1..0, giving 1. Then 1 goes into bits 6..2, which adds 1<<2 for
		// 5. Setting flag bit 7 then gives 0x80 | 5 = 0x85.
		assertEquals(0x85, Bits.setFlag(Bits.setBits(Bits.setBits(0, 1, 1, 2), 1, 6, 5), true, 7));
		// Writing 0 into bits 3..0 clears only those bits of 0xff, leaving 0xf0.
		assertEquals(0xf0, Bits.setBits(0xff, 0, 3, 4));
		// Bits 19..16 of 0x000f0000 are 1111, which as a signed 4-bit field is -1.
		assertEquals(-1, Bits.getSignedBits(0x000f0000, 19, 4));
		// 0xabc is 12 bits wide, so with its highest bit at 51 it lands at bits 51..40, which is
		// 0xabc << 40.
		assertEquals(0xabcL << 40, Bits.setBits64(0, 0xabc, 51, 12));
		// 0x80 has bit 7 set and reports 8, so msb counts from one; zero has no set bit and
		// reports 0.
		assertEquals(8, Bits.msb(0x80, 32));
		assertEquals(0, Bits.msb(0, 32));

		byte[] b = new byte[5];
		// -2 is written big-endian and sign-extended over five bytes as ff ff ff ff fe.
		Bits.setBytes(-2, b, 0, 5);
		assertArrayEquals(new byte[] { -1, -1, -1, -1, -2 }, b);
		// The reads are unsigned. Bytes 3..4 give 0xfffe, and bytes 1..4 give 0xfffffffe as a
		// positive long.
		assertEquals(0xfffe, Bits.getBytes(b, 3, 2));
		assertEquals(0xfffffffeL, Bits.getBytes64(b, 1, 4));
		assertEquals("fffffffffe", Bits.encode(b, 0, 5));
		// b[0] and b[1] match the other array's -1s, and b[2] is -1 against 0, so the first
		// difference is at index 2.
		assertEquals(2, Bits.findFirstDifference(b, 0, new byte[] { -1, -1, 0 }, 0, 3));
	}

	@Test
	public void jsonOutputIsReadBackByOrgJson() throws Exception {
		JSONObject inner = new JSONObject().put("x", 1.5);
		JSONObject json = new JSONObject();
		json.put("message", 10, "STROKE_BEGIN */ tricky");
		json.put("text", "a \"quoted\"\nline");
		json.put("inner", inner);
		json.put("list", new JSONArray().put(inner).put(true));
		// Long.MAX_VALUE has to be written exactly, or getLong below would not match.
		json.put("big", Long.MAX_VALUE);

		String compact = JSON.stringify(json, false);
		String pretty = JSON.stringify(json, true);
		assertTrue(pretty.contains("/* STROKE_BEGIN * / tricky */"));
		for(String text : new String[] { compact, pretty }) {
			org.json.JSONObject parsed = new org.json.JSONObject(text);
			assertEquals(10, parsed.getInt("message"));
			assertEquals("a \"quoted\"\nline", parsed.getString("text"));
			assertEquals(1.5, parsed.getJSONObject("inner").getDouble("x"), 0);
			assertEquals(1.5, parsed.getJSONArray("list").getJSONObject(0).getDouble("x"), 0);
			assertEquals(Long.MAX_VALUE, parsed.getLong("big"));
		}
		// arrays parsed by org.json read back as core objects
		JSONObject holder = new JSONObject().put("paths", new org.json.JSONObject(compact).getJSONArray("list"));
		// The holder is a core JSONObject given an org.json array, and it must hand it back as
		// core types; x reads as the boxed double 1.5.
		assertEquals(1.5, holder.getJSONArray("paths").getJSONObject(0).get("x"));
	}

	@Test
	public void optionsAndBooleansParseTheSemicolonStyle() {
		// Each segment is trimmed, and a bare key reads as "true". A repeated key keeps its last
		// value (6), %20 is decoded to a space, an empty segment is skipped and "empty=" yields an
		// empty value.
		Options options = new Options(" fast-ack ; retry-count = 5;name=a%20b;;retry-count=6;empty=");
		assertTrue(options.containsKey("fast-ack"));
		assertEquals("true", options.get("fast-ack"));
		assertEquals("6", options.get("retry-count"));
		assertEquals("a b", options.get("name"));
		assertEquals("", options.get("empty"));
		assertFalse(options.containsKey("missing"));
		assertNull(options.get("missing"));
		assertFalse(new Options(null).containsKey("x"));

		// The lenient parser treats a word it does not know as false only if it is a false word,
		// so a class name is true. " OFF " is trimmed and matched without case, and null is false.
		// The strict forms accept only listed words.
		assertTrue(Booleans.parse("com.example.Foo"));
		assertFalse(Booleans.parse(" OFF "));
		assertFalse(Booleans.parse((Object)null));
		assertTrue(Booleans.parseExactlyTrue("Yes"));
		assertFalse(Booleans.parseExactlyTrue("com.example.Foo"));
		assertTrue(Booleans.parseExactlyFalse("0"));
	}

	@Test
	public void utf8FixedFieldsTruncateAtCharactersAndZeroFill() {
		byte[] field = new byte[] { 9, 9, 9, 9, 9, 9 };
		// "aé€" is 1 + 2 + 3 bytes; a 4-byte field must not keep half of the euro sign
		assertEquals(3, UTF8.encode("a\u00e9\u20ac", field, 1, 4));
		assertArrayEquals(new byte[] { 9, 'a', (byte)0xc3, (byte)0xa9, 0, 9 }, field);
		// Decoding stops at the zero fill, and a field of only zeros decodes to no characters.
		assertEquals("a\u00e9", UTF8.decode(field, 1, 4));
		assertEquals("", UTF8.decode(new byte[4]));
		// A null string zero-fills the whole field.
		UTF8.encode(null, field, 0, 6);
		assertArrayEquals(new byte[6], field);
	}
}
