package com.fendevio.protocol;

import com.fendevio.core.Bits;
import com.fendevio.core.JSON;
import com.fendevio.core.JSONObject;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Locale;

/**	Message Header.
 */
public class MessageHeader
{
	/**	The message type.
	 */
	public final int type;
	/**	The message delivery.
	 */
	public final int delivery;
	/**	The message class.
	 */
	public final Class<? extends Message> clazz;
	/**	Whether the payload is variable.
	 */
	public final boolean variable;
	/**	The minimum payload length.
	 */
	public final int minpaylen;
	/**	The payload length.
	 */
	public final int paylen;
	/**	Whether there is an optional message type extension byte and skippable
	 *	payload length byte(s).
	 */
	public final boolean opt;
	/**	The encoded header.
	 */
	public final long header;
	/**	The header length.
	 */
	public final int headlen;
	/**
	 * Keys are (type << 2) | delivery, so delivery must be 0..3; type 40 with RESPONSE gives key
	 * 162. An entry may hold null for a delivery with no payload annotation.
	 */
	private static HashMap<Integer,MessageHeader> cache = new HashMap<>();
	/**
	 * This uses the same key scheme. Only found annotations are stored, so a missing one is looked
	 * up again each time. The first annotation stored for a key serves every later class or loader
	 * for that type.
	 */
	private static HashMap<Integer,Annotation> cachedAnnotations = new HashMap<>();

	/**	Constructor.
	 *
	 *	@param  buffer
	 *              A buffer beginning with a message header.
	 */
	public MessageHeader(byte[] buffer)
	{
		this(buffer, 0, buffer.length, null);
	}

	/**
	 * Uses the fewest bytes that hold the value: 0x7f fits in 1, 0x1234 needs 2 and 0x12345 needs
	 * 3. A negative value gets 1.
	 */
	private static byte[] getHeaderBytes(long header)
	{
		final int length;
		if (header > 0xffffff)
			length = 4;
		else if (header > 0xffff)
			length = 3;
		else if (header > 0x7f)
			length = 2;
		else
			length = 1;
		final byte[] bytes = new byte[length];
		Bits.setBytes64(header, bytes, 0, length);
		return bytes;
	}

	/**	Constructor.
	 *
	 *	@param  header
	 *              The header.
	 */
	public MessageHeader(long header)
	{
		this(getHeaderBytes(header));
	}

	/**	<p>Constructor.
	 *
	 *	<p>Opt will be set to true/false based payload length and
	 *	type.
	 *
	 *	@param  type
	 *              The type.
	 *	@param  delivery
	 *              The delivery.
	 */
	public MessageHeader(
			int type,
			int delivery)
	{
		this(type, delivery, null, null, null);
	}

	/**	<p>Constructor.
	 *
	 *	<p>Opt will be set to true/false based payload length and
	 *	type.
	 *
	 *	@param  type
	 *              The type.
	 *	@param  delivery
	 *              The delivery.
	 */
	public MessageHeader(
			MessageType type,
			int delivery)
	{
		this(type.intValue(), delivery, null, null, null);
	}

	/**	<p>Constructor.
	 *
	 *	<p>Opt will be set to true/false based payload length and
	 *	type.
	 *
	 *	@param  type
	 *              The type.
	 *	@param  delivery
	 *              The delivery.
	 *	@param  payloadLength
	 *              The payload length; must be at least the minimum.
	 */
	public MessageHeader(
			int type,
			int delivery,
			int payloadLength)
	{
		this(type, delivery, payloadLength, null, null);
	}

	/**	<p>Constructor.
	 *
	 *	<p>Opt will be set to true/false based payload length and
	 *	type.
	 *
	 *	@param  type
	 *              The type.
	 *	@param  delivery
	 *              The delivery.
	 *	@param  payloadLength
	 *              The payload length; must be at least the minimum.
	 */
	public MessageHeader(
			MessageType type,
			int delivery,
			int payloadLength)
	{
		this(type.intValue(), delivery, payloadLength, null, null);
	}

	/**
	 * Builds the template kept in the cache. header and headlen stay 0, and only variable and
	 * minpaylen are read from it.
	 */
	private MessageHeader(
			final Class<? extends Message> clazz,
			final int type,
			final int delivery,
			final int minpaylen,
			final boolean variable)
	{
		this.clazz = clazz;
		this.type = type;
		this.delivery = delivery;
		this.minpaylen = minpaylen;
		this.variable = variable;
		paylen = minpaylen;
		/*	opt is true if:
		 *		1. the payload is variable
		 *		2. the message type is greater than 31
		 *		3. the payload length is 96 or more.
		 */
		header = 0;
		headlen = 0;
		opt = variable || this.type >= 32 || this.paylen >= 96;
	}

	/*	This only invalidates the entries in MessageHeader.cache.
	 */
	static void clear(final int type)
	{
		// Removes all four deliveries of the type, so the next lookup rebuilds them from whatever
		// class MessageType.toClass then returns.
		MessageHeader.cache.remove((type << 2) | MessageDelivery.NOTIFICATION);
		MessageHeader.cache.remove((type << 2) | MessageDelivery.REQUEST);
		MessageHeader.cache.remove((type << 2) | MessageDelivery.RESPONSE);
		MessageHeader.cache.remove((type << 2) | MessageDelivery.REJECTION);
	}

	private static MessageHeader lookup(
			final int type,
			final int delivery)
	{
		final int lookupKey = (type << 2) | delivery;
		// containsKey is used rather than get because null is cached for deliveries without an
		// annotation, and those must not trigger a new lookup.
		if (!MessageHeader.cache.containsKey(lookupKey))
		{
			final Class<? extends Message> clazz = MessageType.toClass(type);
			MessageHeader notificationHeader = null;
			MessageHeader requestHeader = null;
			MessageHeader rejectionHeader = null;
			MessageHeader responseHeader = null;
			// For an unknown type all four deliveries are cached as null.
			if (clazz != null)
			{
				final NotificationPayload notificationAnnotation =
					clazz.getAnnotation(NotificationPayload.class);
				if (notificationAnnotation != null)
				{
					notificationHeader =
						new MessageHeader(clazz, type, 0,
							notificationAnnotation.length(),
							notificationAnnotation.variable());
				}
				final RequestPayload requestAnnotation =
					clazz.getAnnotation(RequestPayload.class);
				if (requestAnnotation != null)
				{
					requestHeader = new MessageHeader(clazz, type, 1,
						requestAnnotation.length(),
						requestAnnotation.variable());
				}
				final ResponsePayload responseAnnotation =
					clazz.getAnnotation(ResponsePayload.class);
				if (responseAnnotation != null)
				{
					responseHeader = new MessageHeader(clazz, type, 2,
						responseAnnotation.length(),
						responseAnnotation.variable());
				}
				final RejectionPayload rejectionAnnotation =
					clazz.getAnnotation(RejectionPayload.class);
				if (rejectionAnnotation != null)
				{
					rejectionHeader = new MessageHeader(clazz, type, 3,
						rejectionAnnotation.length(),
						rejectionAnnotation.variable());
				}
				else
				{
					// A known class always gets a rejection template, which is fixed and empty
					// when the class declares no RejectionPayload.
					rejectionHeader = new MessageHeader(clazz, type, 3, 0, false);
				}
			}
			MessageHeader.cache.put((type << 2) | 0, notificationHeader);
			MessageHeader.cache.put((type << 2) | 1, requestHeader);
			MessageHeader.cache.put((type << 2) | 2, responseHeader);
			MessageHeader.cache.put((type << 2) | 3, rejectionHeader);
		}
		return MessageHeader.cache.get(lookupKey);
	}

	/**	<p>Constructor.
	 *
	 *	@param  type
	 *              The type.
	 *	@param  delivery
	 *              The delivery.
	 *	@param  paylen
	 *              The payload length or null if this parameter is to be
	 *              ignored.
	 *	@param  opt
	 *              The opt boolean value or null if this parameter is to be
	 *              ignored.
	 *	@param  loader
	 *              The class loader.
	 *
	 *	@throws MessageHeaderException
	 *		An inconsistency between the constructor parameters and the
	 *		``Payload`` declarations was encountered.
	 */
	public MessageHeader(
			int type,
			int delivery,
			Integer paylen,
			Boolean opt,
			ClassLoader loader)
	{
		this.type = type;
		this.delivery = delivery;
		this.clazz = MessageType.toClass(type, loader);
		/*	If paylen is null, fill this.paylen with minimum payload length.
		 */
		final MessageHeader header = lookup(type, delivery);
		// The template is resolved without the given class loader. Without a template (unknown
		// type or undeclared delivery) the payload is treated as fixed and empty.
		this.variable = header != null ? header.variable : false;
		this.minpaylen = header != null ? header.minpaylen : 0;
		if (paylen != null)
		{
			if (paylen < this.minpaylen)
				throw new MessageHeaderException(String.format(Locale.ROOT,
					"Message of type %s/%s requires minimum payload length of %d bytes according to annotations on class %s",
					MessageType.toString(type), MessageDelivery.toString(delivery), this.minpaylen, this.clazz.getName()));
			else
				this.paylen = paylen;
		}
		else
			this.paylen = this.minpaylen;
		/*	If true/false, opt will be treated as value indicating if bit 7 of
		 *	byte 0 is to be set or cleared; false throws if the payload is
		 *	variable, longer than the minimum or the type is greater than 31.
		 *	If null, opt will be set to true if the message type is greater
		 *	than 31 or the payload is longer than the minimum, otherwise it
		 *	follows the variable flag.
		 */
		if (opt != null)
		{
			if ((this.variable || this.paylen > this.minpaylen || this.type >= 32) && !opt)
			{
				throw new MessageHeaderException(String.format(Locale.ROOT,
					"Message of type %s/%s with payload length %d byte(s) requires opt=true",
					MessageType.toString(type), MessageDelivery.toString(delivery), this.paylen));
			}
			else
				this.opt = opt;
		}
		else if (this.paylen > this.minpaylen || this.type >= 32)
			this.opt = true;
		else
			this.opt = this.variable;
		long tmp;
		int i;
		/*	Construct the first byte of the header.
		 *	bit 7 = opt.
		 *	bits 6..2 = the message type, or EXTENDED_MESSAGE_TYPE for
		 *	message types >= 32.
		 *	bits 1..0 = message delivery (notification, request etc.).
		 */
		int firstByte = Bits.setBits(0, delivery, 1, 2);
		firstByte = Bits.setBits(firstByte, this.type < 32 ? this.type : MessageType.EXTENDED_MESSAGE_TYPE, 6, 5);
		tmp = Bits.setFlag(firstByte, this.opt, 7);
		i = 1;
		if (this.type >= 32)
		{
			/*	Add the second byte of the header.
			 *	bit 7  = always set.
			 *	bits 6..0 = the message type minus 32.
			 */
			tmp <<= 8;
			// The type byte holds type - 32 in 7 bits, so types 32..159 fit; type 40 gives 0x88.
			tmp |= 0x80 | (this.type - 32);
			i = 2;
		}
		// With opt false no length byte is written. A fixed payload at exactly its minimum, even
		// 96 bytes or more, is then implied by the annotation.
		if (this.opt)
		{
			if (this.paylen >= 96)
			{
				// Two length bytes: the first is 0x80 | ((paylen - 96) >> 5) and the second is
				// 0x60 | ((paylen - 96) & 0x1f). For paylen 200, 104 gives 0x83 0x68. The upper
				// part has 7 bits, so 4191 is the largest length this form holds.
				tmp <<= 16;
				tmp |= 0x8060L;
				tmp |= ((this.paylen - 96) >> 5) << 8;
				tmp |= (this.paylen - 96) & 0x1f;
				i += 2;
			}
			else
			{
				// One length byte holds 0..95, so its bit 7 is never set. Type 5 as REQUEST with
				// paylen 10 and opt gives header 0x950a with headlen 2.
				tmp <<= 8;
				tmp |= this.paylen;
				++i;
			}
		}
		this.header = tmp;
		// headlen is 1..4: the first byte, an optional type byte, and 0, 1 or 2 length bytes.
		this.headlen = i;
	}

	/**	Constructor.
	 *
	 *	@param  buffer
	 *              A buffer beginning with a message header.
	 *  @param  offset
	 *		The offset.
	 *  @param  length
	 *		The length and the minimum buffer size that starts at the
	 *		offset.
	 */
	public MessageHeader(
			final byte[] buffer,
			final int offset,
			final int length)
	{
		this(buffer, offset, length, null);
	}

	/**	Constructor.
	 *
	 *	@param  buffer
	 *              A buffer beginning with a message header.
	 *  @param  offset
	 *		The offset.
	 *  @param  length
	 *		The length and the minimum buffer size that starts at the
	 *		offset.
	 *  @param  loader
	 *		The class loader.
	 */
	public MessageHeader(
			final byte[] buffer,
			final int offset,
			final int length,
			final ClassLoader loader)
	{
		if (length < 1)
			throw new MessageHeaderException("Message buffer must be at least 1 byte long.");
		int headerLength = 1;
		int b = Bits.I8(buffer[offset]);
		opt = Bits.testFlag(b, 7);
		delivery = Bits.getBits(b, 1, 2);
		int extendedType = Bits.getBits(b, 6, 5);
		int type;
		if (extendedType == MessageType.EXTENDED_MESSAGE_TYPE)
		{
			// An extended type needs opt and at least 3 bytes: the first byte, the type byte and
			// at least one length byte.
			if (!opt)
				throw new MessageHeaderException("Message in buffer of type EXTENDED_MESSAGE_TYPE does not have opt flag set to non-zero.");
			else if (length < 3)
				throw new MessageHeaderException("Message in buffer of type EXTENDED_MESSAGE_TYPE is not at least 3 bytes long.");
			b = Bits.I8(buffer[offset + 1]);
			// Bit 7 of the type byte must be set, and the remaining 7 bits give types 32..159.
			if (Bits.testFlag(b, 7))
				type = (b & 0x7f) + 32;
			else
				throw new MessageHeaderException("Message in buffer of type EXTENDED_MESSAGE_TYPE is missing its extended message type byte.");
			headerLength++;
		}
		else
			type = extendedType;
		this.type = type;
		this.clazz = MessageType.toClass(type, loader);
		final boolean variable;
		/*	If the payload length is declared then try to extract it from
		 *	respective annotations and check that any opt setting accepts it.
		 */
		final int minpaylen;
		if (delivery == MessageDelivery.NOTIFICATION)
		{
			final NotificationPayload payload = (NotificationPayload)lookupAndCacheAnnotation(clazz, type, delivery);
			if (payload != null)
			{
				// A variable-length payload needs opt set, since without it no length bytes
				// follow.
				if ((variable = payload.variable()) && !opt)
					throw new MessageHeaderException(String.format(Locale.ROOT,
						"Message in buffer of type %s/%s has opt=false but class %s requires a variable-length notification payload.",
						MessageType.toString(type), MessageDelivery.toString(delivery), clazz.getName()));
				minpaylen = payload.length();
			}
			else
			{
				variable = false;
				minpaylen = 0;
			}
		}
		else if (delivery == MessageDelivery.REQUEST)
		{
			final RequestPayload payload = (RequestPayload)lookupAndCacheAnnotation(clazz, type, delivery);
			if (payload != null)
			{
				if ((variable = payload.variable()) && !opt)
					throw new MessageHeaderException(String.format(Locale.ROOT,
						"Message in buffer has type=%s/%s has opt=false but class %s requires a variable-length request payload.",
						MessageType.toString(type), MessageDelivery.toString(delivery), clazz.getName()));
				minpaylen = payload.length();
			}
			else
			{
				variable = false;
				minpaylen = 0;
			}
		}
		else if (delivery == MessageDelivery.RESPONSE)
		{
			final ResponsePayload payload = (ResponsePayload)lookupAndCacheAnnotation(clazz, type, delivery);
			if (payload != null)
			{
				if ((variable = payload.variable()) && !opt)
					throw new MessageHeaderException(String.format(Locale.ROOT,
						"Message in buffer has type=%s/%s has opt=false but class %s requires a variable-length response payload.",
						MessageType.toString(type), MessageDelivery.toString(delivery), clazz.getName()));
				minpaylen = payload.length();
			}
			else
			{
				variable = false;
				minpaylen = 0;
			}
		}
		else if (delivery == MessageDelivery.REJECTION)
		{
			final RejectionPayload payload = (RejectionPayload)lookupAndCacheAnnotation(clazz, type, delivery);
			if (payload != null)
			{
				// For rejections a mismatched opt is accepted. minpaylen comes from the annotation,
				// except for a variable payload without opt, which is empty.
				if ((variable = payload.variable()) && !opt)
					minpaylen = 0;
				else
					minpaylen = payload.length();
			}
			else
			{
				variable = false;
				minpaylen = 0;
			}
		}
		else
		{
			variable = false;
			minpaylen = 0;
		}
		this.variable = variable;
		this.minpaylen = minpaylen;
		/*	Extract the payload length from the following bytes if opt is true,
		 *	otherwise use the minimum payload length.
		 */
		final int paylen;
		// Without opt no length bytes are read, and the length is the annotated minimum.
		if (opt)
		{
			paylen = PayloadLengthEncoding.decode(buffer, offset, length);
			// The header length is recomputed from the type and the decoded length, overriding the
			// count above; type 40 with paylen 200 gives 4.
			headerLength = (type >= 32 ? 2 : 1) + (paylen >= 96 ? 2 : 1);
		}
		else
			paylen = minpaylen;
		this.headlen = headerLength;
		this.paylen = paylen;

		long header;
		/*	Construct the header.
		 */
		int firstByte = Bits.setBits(0, delivery, 1, 2);
		firstByte = Bits.setBits(firstByte, type >= 32 ? MessageType.EXTENDED_MESSAGE_TYPE : type, 6, 5);
		header = Bits.setFlag(firstByte, opt, 7);
		if (type >= 32)
			header = header << 8 | (0x80 | (type - 32));
		// The header value is rebuilt from the parsed fields rather than copied from the buffer.
		this.header = opt ? PayloadLengthEncoding.encode(paylen, header) : header;
	}

	private Annotation lookupAndCacheAnnotation(
			final Class<?> clazz,
			final int type,
			final int delivery)
	{
		final int cacheKey = (type << 2) | delivery;
		/*	Look-up the annotation in a cache to avoid repeated reflection.
		 */
		Annotation annotation = cachedAnnotations.get(cacheKey);
		if (annotation == null)
		{
			switch(delivery)
			{
			case MessageDelivery.NOTIFICATION: annotation = clazz.getAnnotation(NotificationPayload.class); break;
			case MessageDelivery.REQUEST: annotation = clazz.getAnnotation(RequestPayload.class); break;
			case MessageDelivery.RESPONSE: annotation = clazz.getAnnotation(ResponsePayload.class); break;
			case MessageDelivery.REJECTION: annotation = clazz.getAnnotation(RejectionPayload.class); break;
			}
			if (annotation != null)
				cachedAnnotations.put(cacheKey, annotation);
		}
		return annotation;
	}

	/*virtual*/
	public boolean equals(Object other)
	{
		// Only the encoded header takes part, so clazz, variable and minpaylen are ignored. A
		// Number is compared by its intValue, and null equals a header of 0.
		if (other != null)
		{
			if (other instanceof MessageHeader)
				return header == ((MessageHeader)other).header;
			else if (other instanceof Number)
				return header == ((Number)other).intValue();
			else
				return false;
		}
		else
			return header == 0;
	}

	/*virtual*/
	public int hashCode()
	{
		// Equal headers give equal hashes. A header is at most 4 bytes, so the low 32 bits hold
		// all of it.
		return (int)(header & 0xffffffffL);
	}

	/**	Returns the message header encoded as a human-readable string.
	 *
	 *	@return A compact one-line human-readable string.
	 */
	/*virtual*/
	public String toString()
	{
		return toString(false);
	}

	/**	Converts the header to a JSON object.
	 *
	 *	@return A JSON object representation of the header.
	 */
	public JSONObject toJSON()
	{
		String formatString;
		final JSONObject json = new JSONObject();
		json.put("type", type, MessageType.toString(type));
		json.put("delivery", delivery, MessageDelivery.toString(delivery));
		json.put("opt", opt);
		json.put("paylen", paylen);
		json.put("variable", variable);
		json.put("minpaylen", minpaylen);
		/*	Convert the long into a hex formatted string.
		 */
		switch(headlen)
		{
		// Pads to two hex digits per header byte, so a 2-byte header 0x0085 prints as "0x0085"
		// rather than "0x85".
		case 1: formatString = "0x%02x"; break;
		case 2: formatString = "0x%04x"; break;
		case 3: formatString = "0x%06x"; break;
		case 4: formatString = "0x%08x"; break;
		default: formatString = "0x%x"; break;
		}
		json.put("header", header, String.format(Locale.ROOT, formatString, header));
		json.put("headlen", headlen);
		return json;
	}

	/**	<p>Returns the class object as a JSON string.
	 *
	 *	@param isPretty
	 *              JSON format string if true; otherwise compact.
	 *
	 *	@return A JSON formatted string.
	 *
	 *	@see    #toString()
	 *	@see    JSON
	 *	@see    com.fendevio.core.JSONObject
	 */
	public String toString(final boolean isPretty)
	{
		return JSON.stringify(toJSON(), isPretty);
	}
}
