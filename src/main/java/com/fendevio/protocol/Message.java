/*
 * Represents one protocol message as a slice (buffer, index, length) of a byte array, whose header
 * MessageHeader parses on demand and whose payload follows the first header byte with bit 7 clear.
 * Static factories build messages from a type and delivery, from raw bytes (choosing a class
 * through MessageType.toClass and a cached reflective constructor) or from JSON through a
 * JsonSchema. Subclasses describe their payload layout by filling a Fields map through the
 * protected fields hook, and each Field computes its offsets against the current payload. Static
 * serialize and deserialize pack queued messages into a byte buffer and split a zero-padded buffer
 * back into independent copies. A request message can be paired with its response, with
 * setResponse waking threads blocked in waitUntilResponseSet on the message's monitor.
 */
package com.fendevio.protocol;

import com.fendevio.core.Bits;
import com.fendevio.core.Hex;
import com.fendevio.core.JSON;
import com.fendevio.core.JSONObject;
import com.fendevio.core.StringComparer;
import com.fendevio.core.Strings;
import com.fendevio.protocol.util.MessageCollectionInputStream;

import java.io.InputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.BufferOverflowException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

public class Message implements Cloneable {

	/**
	 * Bit positions within the first header byte, given to Bits as most significant bit index and
	 * width; the option flag is bit 7 alone.
	 */
	public static final class Options {
		public static final int FIELD_LENGTH_BITS = 1;
		public static final int FIELD_MSB_INDEX   = 7;
	}
	
	/**
	 * Delivery occupies the two lowest bits (1..0) of the first header byte, so values range from
	 * 0 to 3.
	 */
	public static final class Delivery {
		public static final int FIELD_LENGTH_BITS = 2;
		public static final int FIELD_MSB_INDEX   = 1;
		public static final int MAX_VALUE         = 3;
	}
	
	/**
	 * Type occupies bits 6..2 of the first header byte, five bits giving 0 to 31; rawType obtains
	 * the type through MessageHeader rather than these constants.
	 */
	public static final class Type {
		public static final int FIELD_LENGTH_BITS = 5;
		public static final int FIELD_MSB_INDEX   = 6;
		public static final int MAX_VALUE         = 31;
	}
	
	/**
	 * Cache of each message class's public (byte[], int, int) constructor, filled lazily by
	 * createWithContentsOfBuffer so the reflective lookup happens once per class; it is static and
	 * shared by every message.
	 */
	static final Map<Class,Constructor<?>> constructors
		= new HashMap<Class,Constructor<?>>();
	
	public static Message createWithTypeAndDelivery(MessageType type, int delivery) {
		return createWithTypeAndDelivery(type.intValue(), delivery);
	}
	
	/**
	 * Returns a message of the class that MessageType maps the type to, with payload bytes left
	 * zero. Any failure, including a subclass without a public (int, int) constructor
	 * (getConstructor finds only public ones), is printed and yields null.
	 */
	public static Message createWithTypeAndDelivery(int type, int delivery) {
		// locate the (int, int) constructor of the message class
		try {
			Class clazz = MessageType.toClass(type);
			if(clazz == Message.class) {
				return new Message(type, delivery);
			}
            else {
            	Constructor<?> constructor = clazz.getConstructor(int.class, int.class);
            	return (Message)constructor.newInstance(type, delivery);
            }
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    	}
        return null;
	}

	/**
	 * Copies exactly length bytes from index without looking up a class or checking the header, so
	 * the result is always a plain Message whose length is the given length.
	 */
	public static Message createUntypedMessageWithContentsOfBuffer(byte[] buffer, int index, int length) {
		return new Message(buffer, index, length, true);
	}
	
	/**
	 * Returns null when the header has no class, when the payload is shorter than the header's
	 * minimum (except with rejection delivery), or when the header plus the declared payload
	 * exceeds length; reflection failures become UnsupportedOperationException.
	 */
	public static Message createWithContentsOfBuffer(byte buffer[], int index, int length) {
		Message m = null;
		MessageHeader header = new MessageHeader(buffer, index, length);
		if(header.clazz != null) {
		    if(header.paylen >= header.minpaylen || header.delivery==3) { // a rejection may carry less than the minimum payload
                if(header.paylen + header.headlen <= length) {
                    Constructor<?> constructor = null;
                    try {
                        constructor = constructors.get(header.clazz);
                        // Message's own (byte[], int, int) constructor is protected, so
                        // getConstructor throws for Message.class and the catch below builds a
                        // copied plain message instead; subclasses need a public constructor to
                        // take the cached path.
                        if(constructor == null) {
                            constructor = header.clazz.getConstructor(byte[].class, int.class, int.class);
                            if(constructor != null) {
                                constructors.put(header.clazz, constructor);
                            }
                        }
                    }
                    catch(Exception e) {
                        // for generic
                        if(header.clazz == Message.class) {
                            // Copies only headlen+paylen bytes, so trailing data in the caller's
                            // buffer is not kept.
                            return new Message(buffer, index, header.headlen+header.paylen, true);
                        }
                        else {
                            throw new UnsupportedOperationException(header.toString(true), e);
                        }
                    }
                    try {
                        // The subclass constructor receives the full remaining length, not
                        // headlen+paylen, and the buffer array is passed to it without copying.
                        m = (Message)constructor.newInstance(buffer, index, length);
                    }
                    catch(InstantiationException e) {
                        throw new UnsupportedOperationException(e);
                    }
                    catch(IllegalAccessException e) {
                        throw new UnsupportedOperationException(e);
                    }
                    catch(IllegalArgumentException e) {
                        throw new UnsupportedOperationException(e);
                    }
                    catch(InvocationTargetException e) {
                        throw new UnsupportedOperationException(e);
                    }
                }
		    }
		}
		return m;
	}
	
	/**
	 * Locates one payload field relative to the payload start: a fixed run of bytes, a variable
	 * field with a 1- or 2-byte length prefix, or a bit field packed from a most significant bit
	 * downward. As an inner class, each Field reads the enclosing message's payload when
	 * constructed, so Fields built before setPayload replaces the buffer describe the old payload.
	 */
	public class Field {
		public final String name;
		public final boolean variable;
		/**
		 * True only when the field fits inside the payload and the field it was chained from was
		 * present; absence therefore carries on to every later chained field.
		 */
		public final boolean present;
		public final int start;
		public final int length;
		public final int contentOffset;
		public final int contentLength;
		/**
		 * Payload offset where the following field begins; for variable fields it includes the
		 * prefix.
		 */
		public final int next;
		public final boolean bitfield;
		/**
		 * For bit fields, msb is the bit index (7..0) of the field's top bit in the byte at start;
		 * nextMsb and nextBitfield give the bit and the byte offset where the following bit field
		 * begins.
		 */
		public final int msb;
		public final int nextMsb;
		public final int bits;
		public final int nextBitfield;
		/**
		 * Empty marker placed at the end of the payload; because it is not present, any field
		 * chained from it is absent too.
		 */
		public Field() {
			name          = "";
			variable      = false;
			present       = false;
			start         = payloadLength();
			length        = 0;
			contentOffset = 0;
			contentLength = 0;
			next          = start;
			bitfield      = false;
			msb           = 0;
			nextMsb       = 0;
			bits          = 0;
			nextBitfield  = 0;
		}
		private Field(String name, int start, int length, boolean absent) {
			int payloadLength = payloadLength();
			// A field that runs past the payload end is absent, though its offsets are still
			// computed.
			boolean present = !absent && start+length<=payloadLength;
			this.name          = name;
			this.present       = present;
			this.start         = start;
			this.length        = length;
			this.contentOffset = start;
			this.contentLength = length;
			this.next          = start + length;
			this.variable      = false;
			this.bitfield      = false;
			this.msb           = 0;
			this.nextMsb       = 0;
			this.bits          = 0;
			this.nextBitfield  = 0;
		}
		private Field(String name, int start, int msb, int bits, boolean absent) {
			int payloadLength  = payloadLength();
			int bitlen         = (8-(msb+1)) + bits; // bits skipped above msb plus the field's own bits
			// Rounds the bit count up to whole bytes: msb 1 and bits 4 give bitlen 6+4=10, so
			// bytelen is 2.
			int bytelen        = (bitlen+7) / 8;
			boolean present = !absent && start+bytelen<=payloadLength;
			this.name          = name;
			this.present       = present;
			this.start         = start;
			this.length        = bytelen;
			this.contentOffset = start;
			this.contentLength = bytelen;
			this.next          = start + bytelen;
			this.variable      = false;
			this.bitfield      = true;
			this.msb           = msb;
			// Adds 8 before the final modulo because Java's % keeps the sign: msb 1 and bits 4
			// give (1-4)%8=-3, then (8-3)%8=5, the bit just below the field in its second byte;
			// nextBitfield is 10/8=1.
			this.nextMsb       = (8 + ((msb-bits) % 8)) % 8;
			this.bits          = bits;
			this.nextBitfield  = bitlen / 8;
		}
		public Field(String name, int start, int length) {
			this(name, start, length, false);
		}
		public Field(String name, int start, int msb, int bits) {
			this(name, start, msb, bits, false);
		}
		/**
		 * Decodes the length prefix of a variable field. A first byte below 96 is the content
		 * length itself; otherwise two bytes combine the low 7 bits of the first with the low 5
		 * bits of the second, and 96 is added.
		 */
		private Field(String name, int start, boolean absent) {
			int payloadIndex  = payloadIndex();
			int payloadLength = payloadLength();
			int contentLength;
			int prefixLength = 2;
			boolean present;
			
			if(!absent && start+1<=payloadLength) {
				contentLength = Bits.I8(buffer[payloadIndex + start]);
				if(contentLength < 96) {
					prefixLength  = 1;
					present       = start+prefixLength+contentLength<=payloadLength;
				}
				else if(start+2<=payloadLength) {
					// Example: prefix bytes 0x80 0x03 give ((0<<5)|3)+96 = 99 content bytes after
					// the two prefix bytes.
					contentLength = (((contentLength&0x7F) << 5) | (Bits.I8(buffer[payloadIndex + start + 1])&0x1F)) + 96;
					present       = start+prefixLength+contentLength<=payloadLength;
				}
				else {
					// The first byte announces a two-byte prefix but only one byte remains;
					// prefixLength stays 2 and contentLength keeps the raw first byte.
					present       = false;
				}
			}
			else {
				// Past the payload end, or chained from an absent field: a zero-length field with
				// a one-byte prefix, so next still advances by one.
				contentLength = 0;
				present       = false;
				prefixLength  = 1;
			}
			
			this.name          = name;
			this.present       = present;
			this.start         = start;
			this.length        = prefixLength + contentLength;
			this.contentOffset = prefixLength;
			this.contentLength = contentLength;
			// Reads this.length, which is already assigned above, so next covers both prefix and
			// content.
			this.next          = start + length;
			this.variable      = true;
			this.bitfield      = false;
			this.msb           = 0;
			this.nextMsb       = 0;
			this.bits          = 0;
			this.nextBitfield  = 0;
		}
		public Field(String name, int start) {
			this(name, start, false);
		}
		/**
		 * Chains a fixed field directly after previous and inherits its absence.
		 */
		public Field(String name, Field previous, int length) {
			this(name, previous.next, length, !previous.present);
		}
		public Field(String name, Field previous,
				int           msb,
				int           bits) {
			// When previous is a bit field, the new field continues in the byte that holds
			// previous's next free bit, with msb capped at previous.nextMsb so the two cannot
			// overlap. Example: a 1-bit field at msb 7 leaves nextMsb 6 and nextBitfield 0; a
			// 5-bit field asked at msb 6 then starts in the same byte, leaving nextMsb 1; a 2-bit
			// field at msb 1 fills the byte, giving nextBitfield 1 and nextMsb 7.
			this(name, previous.bitfield ? previous.start + previous.nextBitfield : previous.next,
					previous.bitfield ? Math.min(previous.nextMsb, msb)          : msb,
					bits,
					!previous.present);
		}
		public Field(String name, Field previous) {
			this(name, previous.next, !previous.present);
		}
		/**
		 * Bit and variable details appear only for the matching kind of field.
		 */
		public JSONObject toJSON() {
			JSONObject json = new JSONObject();
			json.put("name"       , name);
			json.put("present"    , present);
			json.put("start"      , start);
			json.put("length"     , length);
			json.put("variable"   , variable);
			json.put("bitfield"   , bitfield);
			if(bitfield) {
				json.put("msb"            , msb);
				json.put("bits"           , bits);
				json.put("nextMsb"        , nextMsb);
				json.put("nextBitfield"   , nextBitfield);
			}
			else if(variable) {
				json.put("contentOffset"  , contentOffset);
				json.put("contentLength"  , contentLength);
			}
			json.put("next", next);
			return json;
		}
		public String toString() {
			return toString(false);
		}
		public String toString(boolean pretty) {
			return JSON.stringify(toJSON(), pretty);
		}
		/**
		 * Writes val either in place or into a new array and returns the array to use afterwards.
		 * A present variable field whose size changes is rebuilt, keeping the bytes before start
		 * and after next around the new prefix and content. An absent field instead truncates or
		 * extends the payload so it ends right after the new value. For variable fields the length
		 * prefix is written last, through PayloadLengthEncoding.
		 */
		public byte[] edit(byte[] payload, byte[] val) {
			// Prefix size follows the new value's length, using the same 96 threshold as the
			// reader; fixed and bit fields get no prefix.
			int prefixLength = variable ? val.length < 96 ? 1 : 2 : 0;
			if(variable && present && val.length != contentLength) {
				byte[] resized = new byte[start + prefixLength + val.length + (payload.length - next)];
				Bits.copyBytes(resized, 0, payload, 0, start);
				if(payload.length>next) {
					Bits.copyBytes(resized, start + prefixLength + val.length, payload, next, payload.length - next);
				}
				payload = resized;
			}
			if(!present) {
				payload = Arrays.copyOf(payload, start + prefixLength + val.length);
			}
			Bits.copyBytes(payload, start + prefixLength, val, 0, val.length);
			if(variable) {
				int lengthb = PayloadLengthEncoding.encode(val.length);
				Bits.setBytes(lengthb, payload, start, prefixLength);
			}
			return payload;
		}
	}
	
	/**
	 * Ordered, case-insensitive collection of a message's fields, keyed by the lowercased name and
	 * kept in insertion order, which prev and next rely on.
	 */
	public static class Fields {
		private LinkedHashMap<String, Field> map;
		private Field first;
		private Field last;
		public Fields() {
			map = new LinkedHashMap<String, Field>();
		}
		public Field last() {
			return last;
		}
		public Field first() {
			return first;
		}
		public Field get(String name) {
			return map.get(Strings.toLowerInvariant(name));
		}
		/**
		 * Rejects duplicate names, ignoring case, with IllegalArgumentException; first stays the
		 * first field ever added and last the most recent one.
		 */
		public Fields put(Field field) {
			String key = Strings.toLowerInvariant(field.name);
			if(!map.containsKey(key)) {
				map.put(Strings.toLowerInvariant(field.name), field);
				last = field;
				if(first == null) {
					first = field;
				}
			}
			else {
				throw new IllegalArgumentException(String.format(Locale.ROOT, "Field map already contains field with name %s: %s", field.name, map.get(key).toString()));
			}
			return this;
		}
		public Collection<Field> values() {
			return map.values();
		}
		/**
		 * Linear scan in insertion order; returns null both when the named field is first and when
		 * it is not found.
		 */
		public Field prev(String fieldName) {
			Field previous = null;
			for(Field field : map.values()) {
				if(StringComparer.InvariantCultureIgnoreCase.compare(fieldName, field.name) == 0) {
					return previous;
				}
				previous = field;
			}
			return null;
		}
		/**
		 * Returns the field added right after the named one, or null when that field is last or
		 * missing.
		 */
		public Field next(String fieldName) {
			boolean next = false;
			for(Field field : map.values()) {
				if(next) {
					return field;
				}
				if(StringComparer.InvariantCultureIgnoreCase.compare(fieldName, field.name) == 0) {
					next = true;
				}
			}
			return null;
		}
		public int size() {
			return map.size();
		}
		public boolean contains(String name) {
			return map.containsKey(Strings.toLowerInvariant(name));
		}
	}
	
	/**
	 * Builds a new Fields on every call by running the fields hook against the current buffer; the
	 * base hook adds nothing, so a plain Message has no fields.
	 */
	public Fields fields() {
		Fields fields = new Fields();
		fields(fields);
		return fields;
	}
	
	/**
	 * Rebuilds the whole field list for each lookup, so a caller reading several fields should
	 * call fields() once.
	 */
	public Field field(String fieldname) {
		return fields().get(fieldname);
	}
	
	/**
	 * Set in this class only through setOrigin and clone; included in L0 JSON when nonzero.
	 */
	public long    origin;
	/**
	 * Total bytes of header plus payload from buffer[index]; buffer may be larger and may be
	 * shared with the caller.
	 */
	public int     length;
	public byte[]  buffer;
	public int     index;
	
	/**
	 * Written under this message's monitor so that setResponse can notify waiters.
	 */
	private Message resp;
	/**
	 * Held weakly so a response does not keep its request alive; request() returns null once the
	 * request has been collected.
	 */
	private WeakReference<Message> request;
	private Object tag;
	
	@Override
	public Message clone() {
		byte[] copy = Arrays.copyOfRange(buffer, index, index+length);
		return createWithContentsOfBuffer(copy, 0, copy.length).setOrigin(origin);
	}
	
	public Message setOrigin(long origin) {
		this.origin = origin;
		return this;
	}
	
	public boolean isType(MessageType type) {
		return rawType() == type.intValue();
	}
	
	/**
	 * Equality compares header and payload bytes only, ignoring origin, linked messages and tag,
	 * and holds across different Message classes with the same bytes.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj == null || !Message.class.isAssignableFrom(obj.getClass())) {
			return false;
		}
		Message msg = (Message)obj;
		if(this.length != msg.length) {
			return false;
		}
		for(int i=0; i<this.length; i++) {
			if(this.buffer[this.index+i] != msg.buffer[msg.index+i]) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Allocates a fresh buffer sized by the header for this type and delivery and writes the
	 * header bits; payload bytes start at zero.
	 */
	protected Message(int type, int delivery) {
		MessageHeader header = new MessageHeader(type, delivery);
        buffer = new byte[length = (header.headlen + header.paylen)];
        index  = 0;
        Bits.setBytes64(header.header, buffer, index, header.headlen);
	}
	
	/**
	 * With padding true, the bytes are copied and length is taken as given; with false, the
	 * caller's buffer is shared and length comes from the parsed header.
	 */
	private Message(byte[] buffer, int index, int length, boolean padding) {
		if(padding) {
			this.buffer = Arrays.copyOfRange(buffer, index, index + length);
			this.index  = 0;
			this.length = this.buffer.length;
		}
		else {
			this.buffer = buffer;
			this.index  = index;
			MessageHeader header = new MessageHeader(buffer, index, length);
			this.length = header.headlen + header.paylen;
		}
	}
	
	/**
	 * Shares the caller's array without copying; length is the header's total, not the argument,
	 * which only bounds parsing.
	 */
	protected Message(byte[] buffer, int index, int length) {
		this.buffer = buffer;
		this.index  = index;
		MessageHeader header = new MessageHeader(buffer, index, length);
		this.length = header.headlen + header.paylen;
	}
	
	protected Message(MessageType type, int delivery) {
		this(type.intValue(), delivery);
	}
	
	/**
	 * Subclass hook: add Field objects in payload order so that chaining and prev/next lookups
	 * line up with the bytes.
	 */
	protected void fields(Message.Fields fields) {
	}
	
	/**
	 * Header bytes have bit 7 set while the header continues, and the first byte with bit 7 clear
	 * is the last header byte. Example: 0x85 0x12 gives offset 2. Throws BufferOverflowException
	 * if every byte within length has bit 7 set.
	 */
	public int payloadOffset() {
		for(int i=0; i<length; i++) {
			if((buffer[index + i] & 128) == 0) {
				return ++i;
			}
		}
		throw new BufferOverflowException();
	}
	
	public int payloadIndex() {
		return index + payloadOffset();
	}
	
	/**
	 * These accessors re-parse the header from the buffer on each call, so their results follow
	 * the current bytes.
	 */
	public int rawType() {
		return new MessageHeader(buffer, index, length).type;
	}
	
	public int delivery() {
		return Bits.getBits(Bits.I8(buffer[index]), Delivery.FIELD_MSB_INDEX, Delivery.FIELD_LENGTH_BITS);
	}
	
	/**
	 * Reads bit 7 of the first byte, the same bit that payloadOffset treats as continuing the
	 * header.
	 */
	public boolean opt() {
		return Bits.testFlag(Bits.I8(buffer[index]), Options.FIELD_MSB_INDEX);
	}
	
	public MessageHeader header() {
		return new MessageHeader(buffer, index, length);
	}
	
	public int payloadLength() {
		return new MessageHeader(buffer, index, length).paylen;
	}
	
	/**
	 * Returns a copy of the payload, or null rather than an empty array when there is none.
	 */
	public byte[] payload() {
		int paylen = payloadLength();
		if(paylen < 1) {
			return null;
		}
		return Arrays.copyOfRange(this.buffer, payloadIndex(), payloadIndex() + paylen);
	}
	
	public String toString() {
		return toString(false);
	}
	
	public String toString(boolean pretty) {
		return JSON.stringify(toJSON(Message.JsonSchema.DEFAULT), pretty);
	}
	
	/**
	 * Only the L0 schema gets header properties here; other schemas start from an empty object and
	 * rely on subclass overrides of the protected toJSON.
	 */
	public JSONObject toJSON(JsonSchema schema) {
		JSONObject json = new JSONObject();
		if(schema == JsonSchema.WIRELESS_PROTOCOL_L0) {
			if(opt()) {
				json.put("opt"               , true);
			}
			json.put            ("message"        , rawType(), MessageType.toString(rawType()));
			json.put            ("delivery"       , delivery(), MessageDelivery.toString(delivery()));
			if(origin != 0) {
			json.put            ("origin"         , origin);
			}
		}
		return toJSON(json, schema);
	}
	
	/**
	 * The base hook adds the raw payload bytes as encoded by Bits.encode; an overriding subclass
	 * can write decoded fields instead.
	 */
	protected JSONObject toJSON(JSONObject json, JsonSchema schema) {
		if(schema == JsonSchema.WIRELESS_PROTOCOL_L0) {
			int len = payloadLength();
			if(len > 0) {
				json.put        ("payload"        , Bits.encode(buffer, payloadIndex(), len));
			}
		}
		return json;
	}
	
	/**
	 * Replaces the whole buffer with a new one holding a freshly encoded header and the payload,
	 * and resets index to 0; Field objects made earlier and slices of the old buffer no longer
	 * describe this message.
	 */
	protected void setPayload(byte[] payload, int payloadOffset, int payloadLength, boolean allwaysVariable) {
		// An empty array is treated like null, giving an effective length of 0.
		if(payload != null && payload.length==0) { payload=null; }
		// Clamps to what the array holds after payloadOffset: a 10-byte array with offset 2 and
		// length 20 gives 8.
		int effectivePayloadLength = payload != null ? Math.min(payloadLength, payload.length - payloadOffset) : 0;
		MessageHeader oldHeader = new MessageHeader(buffer, index, length);
		if(effectivePayloadLength >= oldHeader.minpaylen) {
			// The header is encoded in variable form when requested, when it already was, when the
			// payload exceeds the minimum, or for type values of 32 and above, which lie beyond
			// the 5-bit type field.
			boolean changeVariable = allwaysVariable || oldHeader.variable || effectivePayloadLength > oldHeader.minpaylen || oldHeader.type >= 32;
			MessageHeader newHeader = new MessageHeader(oldHeader.type, oldHeader.delivery, effectivePayloadLength, changeVariable, null);
			byte[] newBuffer = new byte[newHeader.headlen + newHeader.paylen];
			Bits.setBytes64(newHeader.header, newBuffer, 0, newHeader.headlen);
			Bits.copyBytes(newBuffer, newHeader.headlen, payload, payloadOffset, effectivePayloadLength);
			this.buffer = newBuffer;
			this.index  = 0;
			this.length = newBuffer.length;
		}
		else {
			throw new IllegalArgumentException(String.format(Locale.ROOT, "Payload of %d byte(s) provided for %s/%s is too small; must be at least %d byte(s)", effectivePayloadLength, MessageType.toString(oldHeader.type), MessageDelivery.toString(oldHeader.delivery), oldHeader.minpaylen));
		}
	}
	
	/**
	 * Hook called by both serialize methods before copying; it does nothing in the base class.
	 */
	public void prepareToPacket() {
	}
	
	public interface WaitContinuationFunction {
		boolean waitShouldContinue();
	}
	
	/**
	 * Returns null for a null object or when no message can be created for the schema's type and
	 * delivery; otherwise the new message fills itself through fromJSON.
	 */
	public static Message createWithJsonRepresentation(JSONObject object, JsonSchema schema) {
		Message m = null;
		if(object != null) {
			m = Message.createWithTypeAndDelivery(schema.getMessageType(object), schema.getMessageDelivery(object));
			if(m != null) {
				return m.fromJSON(object, schema);
			}
		}
		return m;
	}
	
	protected Message fromJSON(JSONObject object, JsonSchema schema) {
		return this;
	}
	
	public static Message createWithContentsOfBuffer(byte[] buffer) {
		return createWithContentsOfBuffer(buffer, 0, buffer.length);
	}
	
	/**
	 * Returns the number of bytes written, or 0 with nothing written when the message does not
	 * fit. Space left up to availableLength is zeroed: a 5-byte message in 8 bytes adds 3 zero
	 * bytes, which deserialize skips.
	 */
	public static int serialize(Message msg, byte[] buffer, int offset, int availableLength) {
		msg.prepareToPacket();
		if(availableLength >= msg.length) {
			Bits.copyBytes(buffer, offset, msg.buffer, msg.index, msg.length);
			if(msg.length < availableLength) {
				Bits.setBytesToZero(buffer, offset + msg.length, availableLength - msg.length);
			}
			return msg.length;
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Moves messages from the head of the queue into buffer until the next one would pass position
	 * length, an absolute end index rather than a count: offset 4 with length 20 fills indices 4
	 * to 19. It stops at the first message that does not fit, never skipping ahead, so queue order
	 * is kept. Each sent message is appended to msgl; returns the bytes written.
	 */
	public static int serialize(Queue<Message> msgq, byte[] buffer, int offset, int length, ArrayList<Message> msgl) {
		int pos = offset;
		while(pos < length) {
			Message msg = msgq.peek();
			if(msg != null && msg.length + pos <= length) {
				msgl.add(msgq.poll());
				msg.prepareToPacket();
				for(int mp = 0; mp<msg.length; mp++, pos++) {
					buffer[pos] = msg.buffer[msg.index + mp];
				}
			}
			else {
				break;
			}
		}
		return pos - offset;
	}
	
	/**
	 * Parses consecutive messages from buffer[offset] onward, skipping zero bytes between them,
	 * and adds independent copies to outMessages. Returns the bytes consumed relative to offset,
	 * stopping early at a header error or a message that cannot be parsed, so the caller can keep
	 * the remainder. Example: 00 00, a 5-byte message, 00 returns 8.
	 */
	public static int deserialize(byte buffer[], int offset, int length, ArrayList<Message> outMessages) {
		int index=0;
		while(index<length) {
			if(buffer[offset + index]==0) {
				index++;
				continue;
			}
			Message m=null;
			try {
				m = createWithContentsOfBuffer(buffer, offset+index, length-index);
				if(m != null) {
					// Cloning detaches the result from buffer, which subclass messages otherwise
					// share.
					outMessages.add(m.clone());
					index+=m.length;
				}
			}
			catch(MessageHeaderException ex) {
				break;
			}
			if(m == null) {
				break;
			}
		}
		return index;
	}

	public static InputStream getInputStream(Collection<Message> messages) {
		return new MessageCollectionInputStream(messages);
	}

	// response get and set; delivery 1 is a request, 2 a response and 3 a rejection
	public Message setResponse(Message response) {
		// Only a request accepts a response, and only one with response or rejection delivery, or
		// null to clear it.
		if(delivery() == 1) {
			if(response == null || response.delivery() == 2 || response.delivery() == 3) {
				synchronized(this) {
					this.resp = response;
					// Wakes every thread blocked in waitUntilResponseSet on this message.
					this.notifyAll();
					return this;
				}
			}
			else {
				throw new IllegalArgumentException("Field response can only be set to null or a PROVISION_TEST message with RESPONSE or REJECTION delivery.");
			}
		}
		else {
			throw new IllegalStateException("Field response only applies to PROVISION_TEST messages that are of REQUEST delivery.");
		}
	}
	public Message response() {
		return resp;
	}
	/**
	 * Returns true once a response is set, and false on timeout, on interruption, or when
	 * waitCondition returns false. A negative timeout means no deadline; period is the longest
	 * single wait in milliseconds between checks of the condition and the clock, and a period of 0
	 * waits until notified.
	 */
	public boolean waitUntilResponseSet(long timeout, int period, WaitContinuationFunction waitCondition) {
		long end = timeout >= 0 ? System.currentTimeMillis() + timeout : -1;
		while(waitCondition == null || waitCondition.waitShouldContinue()) {
			synchronized(this) {
				if(resp != null) {
					return true;
				}
				else if(end <= 0 || !(end < System.currentTimeMillis())) {
					try {
						this.wait(period);
					}
					catch(InterruptedException e) {
						// An interrupt ends the wait, and the method returns false.
						break;
					}
				}
				else {
					break;
				}
			}
		}
		return false;
	}
	
	// request get and set
    public Message request() {
        return request != null ? request.get() : null;
    }
    public Message setRequest(Message request) {
        this.request = request != null ? new WeakReference<Message>(request) : null;
        return this;
    }
    
    // tag get and set
    public Object tag() {
        synchronized(this) {
            return this.tag;
        }
    }
    
    /**
     * Returns the previous tag; both accessors lock the message, so a read never interleaves with
     * an update.
     */
    public Object setTag(Object tag) {
        synchronized(this) {
            Object old = this.tag;
            this.tag   = tag;
            return old;
        }
    }
    
    /**
     * Prints each message as pretty JSON, then hex, then a blank line. Unless validation is NONE,
     * each message is checked by a binary round trip and then an L0 JSON round trip, both compared
     * by length and bytes; on the first failure ASSERT throws AssertionError and RETURN returns
     * the failing message. Returns null when every message passes or validation is NONE.
     */
    public static Message printTestVectorMessages(TestVectorValidation validation, PrintStream out, Message ...messages) {
    	for(Message message : messages) {
			out.println(message.toString(true));
			out.println(Hex.encode(message.buffer, message.index, message.length));
			out.println();
			
			if(validation != TestVectorValidation.NONE) {
				
				// test round trip through parser, checking length and each byte for equality
				Message copy = Message.createWithContentsOfBuffer(Bits.copyBytes(new byte[message.length], 0, message.buffer, message.index, message.length));
				if(
					copy == null                                                                                                                                                  ||
					copy.length != message.length                                                                                                                                 ||
					Bits.findFirstDifference(message.buffer, message.index, copy.buffer, copy.index, message.length) != -1
				) {
					// repeat the failing parse
					Message.createWithContentsOfBuffer(Bits.copyBytes(new byte[message.length], 0, message.buffer, message.index, message.length));
					if(validation == TestVectorValidation.ASSERT) {
						throw new AssertionError(String.format(Locale.ROOT, "Binary round-trip failed: %s", message.toString()));
					}
					else {
						return message;
					}
				}
				
				// test round trip through JSON parser, checking length and each byte for equality
				Message fromJSON = Message.createWithJsonRepresentation(copy.toJSON(Message.JsonSchema.WIRELESS_PROTOCOL_L0),
						Message.JsonSchema.WIRELESS_PROTOCOL_L0);
				if(
					fromJSON == null                                                                                                                                              ||
					fromJSON.length != message.length                                                                                                                             ||
					Bits.findFirstDifference(message.buffer, message.index, fromJSON.buffer, fromJSON.index, message.length) != -1
				) {
					// repeat the failing conversion
					Message.createWithJsonRepresentation(copy.toJSON(Message.JsonSchema.WIRELESS_PROTOCOL_L0),
							Message.JsonSchema.WIRELESS_PROTOCOL_L0);
					if(validation == TestVectorValidation.ASSERT) {
						throw new AssertionError(String.format(Locale.ROOT, "JSON round-trip failed: %s", message.toString()));
					}
					else {
						return message;
					}
				}
			}
		}
    	return null;
    }
    
    public MessageType type() {
    	return MessageType.fromInt(rawType());
    }
    
    
    /**
     * RETURN hands the first failing message back to the caller instead of throwing.
     */
    public static enum TestVectorValidation {
    	NONE,
    	ASSERT,
    	RETURN
    };
    
    /**
     * Maps a JSON object to a message type and delivery for createWithJsonRepresentation; names
     * holds the aliases matched by lookup.
     */
    public static abstract class JsonSchema {
    	/**
    	 * Reads the type from the "message" property and the delivery from "delivery", the same
    	 * keys toJSON writes for this schema.
    	 */
    	public static final JsonSchema WIRELESS_PROTOCOL_L0 = new JsonSchema("SMART kapp Wireless Protocol Level 0", "L0", "wireless") {
    		@Override
    		public int getMessageType(JSONObject object) {
    			return MessageType.valueOf(object.get("message"));
    		}
    		@Override
    		public int getMessageDelivery(JSONObject object) {
    			return MessageDelivery.valueOf(object.get("delivery"));
    		}
    	};
    	public static final JsonSchema DEFAULT = JsonSchema.WIRELESS_PROTOCOL_L0;
    	public static final WebServiceProtocolV1JsonSchema WEB_SERVICE_PROTOCOL_V1 = new WebServiceProtocolV1JsonSchema();
    	/**
    	 * Array order decides which schema lookup returns when names collide.
    	 */
    	public static final JsonSchema[] ALL = { JsonSchema.WIRELESS_PROTOCOL_L0, JsonSchema.WEB_SERVICE_PROTOCOL_V1 };
    	
    	public final String[] names;
    	
    	protected JsonSchema(String... names) {
    		this.names = names;
    	}
    	
    	// returns the schema with a matching name, or DEFAULT if none matches
    	public static JsonSchema lookup(String name) {
    		for(JsonSchema schema : ALL) {
    			for(String schemaName : schema.names) {
    				// Comparison ignores case, so "l0" and "WEB" both match.
    				if(StringComparer.InvariantCultureIgnoreCase.compare(schemaName, name) == 0) {
    					return schema;
    				}
    			}
    		}
    		return DEFAULT;
    	}
    	
    	public abstract int getMessageDelivery(JSONObject object);
    	
    	public abstract int getMessageType(JSONObject object);
    	
    	public static final class WebServiceProtocolV1JsonSchema extends JsonSchema {
    		public final int    SNAPSHOT;
    		public final int    ERASE_STROKE;
    		public final int    INK_STROKE;
    		public final int    CLEAR_BOARD;
    		public final String LINE_PATH;
    		public final String CURVE_PATH;
    		public final String CIRCLE_SHAPE;
    		public final String ELLIPSE_SHAPE;
    		
    		public WebServiceProtocolV1JsonSchema() {
    			super("Web Service Protocol V1", "V1", "web");
    			SNAPSHOT      = 0;
    			ERASE_STROKE  = 1;
    			INK_STROKE    = 2;
    			CLEAR_BOARD   = 3;
    			LINE_PATH     = "line";
    			CURVE_PATH    = "bez";
    			CIRCLE_SHAPE  = "cir";
    			ELLIPSE_SHAPE = "ell";
    		}
    		
    		/**
    		 * Numeric type 1 or 2 maps to STROKE_BEGIN, 0 to SNAPSHOT and 3 to DEVICE_RESET; a
    		 * string is matched, ignoring case, against "bez", "line" and "cir". Any other value,
    		 * not only a missing property, ends in the IllegalArgumentException below.
    		 */
    		@Override
    		public int getMessageType(JSONObject object) {
    			if(object.has("type")) {
    				Object type = object.get("type");
    				if(type instanceof Number) {
    					int value = ((Number)type).intValue();
    					if(value == INK_STROKE || value == ERASE_STROKE) {
    						return MessageType.STROKE_BEGIN.intValue();
    					}
    					if(value == SNAPSHOT) {
    						return MessageType.SNAPSHOT.intValue();
    					}
    					if(value == CLEAR_BOARD) {
    						return MessageType.DEVICE_RESET.intValue();
    					}
    				}
    				else {
    					String path = type.toString();
    					if(StringComparer.InvariantCultureIgnoreCase.compare(path, CURVE_PATH) == 0) {
    						return MessageType.CURVE_PATH.intValue();
    					}
    					if(StringComparer.InvariantCultureIgnoreCase.compare(path, LINE_PATH) == 0) {
    						return MessageType.LINE_PATH.intValue();
    					}
    					if(StringComparer.InvariantCultureIgnoreCase.compare(path, CIRCLE_SHAPE) == 0) {
    						return MessageType.CIRCLE_SHAPE.intValue();
    					}
    				}
    			}
    			throw new IllegalArgumentException("JSON object missing \"type\" property");
    		}
    		
    		/**
    		 * Delivery is always 0 for this schema, whatever the object holds.
    		 */
    		@Override
    		public int getMessageDelivery(JSONObject object) {
    			return 0;
    		}
    	}
    }
}
