/*
 * Shared base for stroke begin and end, path and shape messages, each carrying a contact number
 * that subclasses store; this class maps that number to and from JSON under the wireless and
 * web-service schemas. The static fromJSON flattens a web-service stroke object into a list: the
 * stroke begin, each ink message parsed from its "paths" array, then a new StrokeEnd.
 */
package com.fendevio.protocol;

import com.fendevio.core.JSONArray;
import com.fendevio.core.JSONObject;
import com.fendevio.core.Numbers;

import java.util.ArrayList;

public abstract class InkMessage extends Message {
	
	protected InkMessage(final byte[] buffer, final int offset, final int length) {
		super(buffer, offset, length);
	}

	protected InkMessage(final int messageType, final int messageDelivery) {
		super(messageType, messageDelivery);
	}
	
	protected InkMessage(final MessageType type, final int messageDelivery) {
		super(type, messageDelivery);
	}

	@Override
	protected JSONObject toJSON(JSONObject obj, JsonSchema schema) {
		if(schema == JsonSchema.WIRELESS_PROTOCOL_L0) {
			// The contact number is written for delivery 0, or for delivery 3 of a stroke begin or
			// end; zero and negative values are left out.
			if(delivery() == 0 || (delivery() == 3
					&& (isType(MessageType.STROKE_BEGIN) || isType(MessageType.STROKE_END)))) {
				int contactNumber = contactNumber();
				if(contactNumber > 0) {
					obj.put("contactNumber", contactNumber);
				}
			}
			return obj;
		} else if(schema == JsonSchema.WEB_SERVICE_PROTOCOL_V1) {
			// Only delivery 0 is represented in the Web Service Protocol.
			if(delivery() != 0) {
				return null;
			}
			return obj;
		} else {
			return null;
		}
	}

	@Override
	protected Message fromJSON(JSONObject obj, JsonSchema schema) {
		if(schema == JsonSchema.WIRELESS_PROTOCOL_L0) {
			// Under this schema other deliveries give null here, while toJSON returns the object
			// unchanged.
			if(delivery() == 0 || (delivery() == 3
					&& (isType(MessageType.STROKE_BEGIN) || isType(MessageType.STROKE_END)))) {
				if(obj.has("contactNumber")) {
					setContactNumber(Numbers.parseInt(obj.get("contactNumber")));
				}
				return this;
			}
			return null;
		} else if(schema == JsonSchema.WEB_SERVICE_PROTOCOL_V1) {
			// Only delivery 0 is represented in the Web Service Protocol.
			if(delivery() != 0) {
				return null;
			}
			return this;
		} else {
			return null;
		}
	}
	
	/**
	 * <p>Contact number ranges used by Ink Messages.</p>
	 */
	public static class ContactNumbers {
		public static final int DEFAULT = 0;
		
		public static final int LOCAL_MIN = 0;
		/**
		 * Local contact numbers span 0 to 39 and peer numbers 40 to 80.
		 */
		public static final int LOCAL_MAX = 39;
		
		public static final int LOCAL_OR_PEER_RANGE = 40;
		
		public static final int PEER_MIN = 40;
		public static final int PEER_MAX = 80;
		
		public static final int REMOTE_MIN = PEER_MAX + 1;

		public static final int REMOTE_MAX = 64;
		
		/**
		 * A Contact Number is 8 bits long.
		 */
		public static final int FIELD_LENGTH_BITS = 8;
	}
	
	public abstract InkMessage setContactNumber(final int contactNumber);
	public abstract int contactNumber();
	
	public static boolean isInkMessageType(final MessageType messageType) {
		return isInkMessageType(messageType.intValue());
	}
	
	public static boolean isInkMessageType(final int messageType) {
		// Only the stroke and path/shape types count; every other type gives false.
		switch(MessageType.fromInt(messageType)) {
		case STROKE_BEGIN:
		case STROKE_END:
		case LINE_PATH:
		case CURVE_PATH:
		case ELLIPSE_SHAPE:
		case CIRCLE_SHAPE:
			return true;
			
		default:
			return false;
		}
	}
	
	/**
	 * Appends parsed messages to output and returns how many it appended.
	 */
	public static int fromJSON(JSONObject obj, JsonSchema schema, ArrayList<Message> output) {
		int count = 0;
		
		if(schema == JsonSchema.WEB_SERVICE_PROTOCOL_V1) {
			if(obj.has("type")) {
				// Only SNAPSHOT and STROKE_BEGIN objects add anything; other parsed types are
				// dropped.
				Message message = Message.createWithJsonRepresentation(obj, JsonSchema.WEB_SERVICE_PROTOCOL_V1);
				
				if(message == null) {
					// Objects whose type cannot be parsed add nothing.
				} else if(message.isType(MessageType.SNAPSHOT)) {
					output.add(message);
					++count;
				} else if(message.isType(MessageType.STROKE_BEGIN)) {
					output.add(message);
					count++;
					
					JSONArray paths = obj.getJSONArray("paths");
		
					for(int i = 0; i < paths.length(); ++i) {
						Message m = Message.createWithJsonRepresentation(paths.getJSONObject(i), JsonSchema.WEB_SERVICE_PROTOCOL_V1);
						// Path entries that fail to parse or are not ink types are skipped.
						if(m != null && isInkMessageType(m.rawType())) {
							output.add(m);
							++count;
						}
					}
					
					// A StrokeEnd is appended after the paths even when none were added, so a
					// stroke yields at least two messages.
					output.add(new StrokeEnd());
					++count;
				}
			}
		} else {
			// Other schemas add the single parsed result and count it as one.
			Message m = Message.createWithJsonRepresentation(obj, schema);
			output.add(m);
			++count;
		}
		
		return count;
	}
}
