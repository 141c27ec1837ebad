/*
 * Maps protocol message ids to their message classes and names, and hands out ids from 32 upward
 * for message classes registered at run time. The fixed ids and names come from the enum constants
 * and from lookup maps built once when the class loads. Run-time ids live in a registry guarded by
 * locking the registry map, and registryMessageType holds the next id to issue. Lookups by id, by
 * name or by loosely typed value try the fixed table first, then the registry. When both miss,
 * they fall back to UNDEFINED, -1, a hex "unknown" label or the generic Message class.
 */
package com.fendevio.protocol;

import com.fendevio.core.Classes;
import com.fendevio.core.StringComparer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum MessageType {
	UNDEFINED(-1, null),	// Special value used for null or uninitialized - don't register this
	NULL(0, NullMessage.class),
	DEVICE_INFORMATION(1, DeviceInformation.class),
	PROTOCOL_UPGRADE(2, ProtocolUpgrade.class),
	DEVICE_STATUS(4, DeviceStatus.class),
	SECURITY_EXCHANGE(5, SecurityExchange.class),
	PASSKEY_ENTRY(6, PasskeyEntry.class),
	SYNC_BEGIN(7, SyncBegin.class),
	SYNC_DATA(8, SyncData.class),
	SYNC_END(9, SyncEnd.class),
	STROKE_BEGIN(10, StrokeBegin.class),
	STROKE_END(11, StrokeEnd.class),
	LINE_PATH(12, LinePath.class),
	CURVE_PATH(13, CurvePath.class),
	CIRCLE_SHAPE(14, CircleShape.class),
	ELLIPSE_SHAPE(15, EllipseShape.class),
	SNAPSHOT(17, Snapshot.class),
	VIEWPORT(18, Viewport.class),
	DEVICE_SETTING(21, DeviceSetting.class),
	NEW_FIRMWARE_DATA(23, NewFirmwareData.class),
	NEW_FIRMWARE_METADATA(24, NewFirmwareMetadata.class),
	DIAGNOSTIC_DATA(25, DiagnosticData.class),
	DIAGNOSTIC_METADATA(26, DiagnosticMetadata.class),
	WORKSPACE(27, Workspace.class),
	CLOCK_CONFIGURATION(29, ClockConfiguration.class),
	DEVICE_RESET(31, DeviceReset.class)
	;
	
	public static int EXTENDED_MESSAGE_TYPE = 30; // Reserved; never assigned to a registered subclass
	
	/**
	 * These maps must be declared before the static block below, because static initializers run
	 * in textual order and the block would otherwise put into null maps.
	 */
	private static Map<Integer, MessageType> typeByInt = new HashMap<>();
	private static Map<String, MessageType> typeByString = new HashMap<>();
	static {
		for(MessageType type : values()) {
			// UNDEFINED has no implementation class, so taking its class names would throw a
			// NullPointerException; leaving it out also makes fromInt(-1) miss and return the
			// UNDEFINED default.
			if (type == UNDEFINED) { continue; }
			typeByInt.put(type.intValue(), type);
			String shortName = type.name().toUpperCase();
			String fullClassName = type.shortClassName();
			String fullClassPath = type.fullClassName();
			// Each constant can be found by its enum name, its simple class name and its fully
			// qualified class name, all uppercased; for example, both "DEVICE_STATUS" and
			// "DEVICESTATUS" find it.
			typeByString.put(shortName.toUpperCase(Locale.ROOT), type);
			typeByString.put(fullClassName.toUpperCase(Locale.ROOT), type);
			typeByString.put(fullClassPath.toUpperCase(Locale.ROOT), type);
		}
	}
	private final int value;
	private final Class<? extends Message> implClass;
	
	MessageType(int val, Class<? extends Message> clazz) {
		this.value = val;
		this.implClass = clazz;
	}
	public int intValue() {
		return value;
	}
	
	/**
	 * The lookup is case-sensitive against uppercased keys, so callers must uppercase the name
	 * first, as valueOf does; a miss yields UNDEFINED rather than null.
	 */
	public static MessageType fromString(String type) {
		return nullSafeReturn(typeByString.get(type));
	}
	
	private static MessageType nullSafeReturn(MessageType t) {
		if (t == null) {
			return MessageType.UNDEFINED;
		}
		return t;
	}
	public static MessageType fromInt(int val) {
		return nullSafeReturn(typeByInt.get(val));
	}
	
	/**
	 * Turns a number, numeric text, type name or unknown-type label into an id, and returns -1
	 * when nothing matches.
	 */
	public static int valueOf(Object o) {
		if (null == o) {
			return -1;
		}
		else if (o instanceof Number) {
			// To cover possibility someone just passes an int in
			return ((Number) o).intValue();
		}
		int i = -1;
		try {
			// Parsing as a double accepts text like "12.7", which the cast truncates to 12;
			// non-numeric text leaves i at -1.
			i = (int) Double.parseDouble(o.toString());
		}
		catch(NumberFormatException nfe) { }
		
		// Negative numeric text is not returned here and falls through to the name checks below.
		if (i >= 0) { return i; }
		
		String str = o.toString().toUpperCase(Locale.ROOT);
		MessageType mt = fromString(str);
		if (MessageType.UNDEFINED != mt) {
			return mt.intValue();
		}
		
		// Reverses the fallback label from toString: toString(40) gives
		// "UNKNOWN_MESSAGE_TYPE_0x28", which uppercases to "...0X28" and parses back to 40.
		Matcher m = Pattern.compile("UNKNOWN_MESSAGE_TYPE_0X([0-9A-F]+)").matcher(str);
		if (m.matches()) { 
			return Integer.parseInt(m.group(1), 16); 
		}
		
		synchronized(registry) {
			// Registered entries are matched on their stored name, ignoring case.
			for(MessageSubclass ms : registry.values()) {
				if (StringComparer.InvariantCultureIgnoreCase.compare(str, ms.name) == 0) {
					return ms.type;
				}
			}
		}
		
		return -1;
	}
	
	private String shortClassName() {
		return this.implClass.getSimpleName();
	}
	private String fullClassName() {
		return this.implClass.getName();
	}

	/**
	 * Returns the enum name for fixed ids, the stored class name for registered ids, or a
	 * lowercase hex label for anything else.
	 */
	public static String toString(int val) {
		MessageType t = MessageType.fromInt(val);
		if (MessageType.UNDEFINED != t) {
			return t.name().toUpperCase();
		}
		// undefined or unknown, so check registry:
		MessageSubclass ms = MessageType.toMessageSubclass(val, false);
		if (null != ms) {
			return ms.name;
		}
		// not in the registry:
		return String.format(Locale.ROOT, "UNKNOWN_MESSAGE_TYPE_0x%x", val);
	}
	
	
	public static Class<? extends Message> toClass(int val) {
		return toClass(val, null);
	}
	
	/**
	 * Skips the reserved id 30 and every id already held by an enum constant; for example, 30
	 * becomes 31, which DEVICE_RESET holds, so the result is 32. The registry itself is not
	 * consulted.
	 */
	private static int registryNextMessageType(int candidate) {
		if (candidate == MessageType.EXTENDED_MESSAGE_TYPE) {
			candidate++;
		}
		while(MessageType.UNDEFINED != MessageType.fromInt(candidate)) {
			candidate++;
			if (candidate == MessageType.EXTENDED_MESSAGE_TYPE) {
				candidate++;
			}
		}
		return candidate;
	}
	
	/**
	 * Pairs a message id with its class, class name and class loader; clazz or loader may be null
	 * when built from a name alone, and toClass tries them in that order.
	 */
	public static class MessageSubclass {
		public final int type;
		public final Class<? extends Message> clazz;
		public final ClassLoader loader;
		public final String name;
		
		public MessageSubclass(int messageTypeVal, String className) {
			this.type = messageTypeVal;
			this.name = className;
			this.loader = null;
			this.clazz = null;
		}
		public MessageSubclass(int messageTypeVal, Class<? extends Message> msgClass)	{
			this.type = messageTypeVal;
			this.clazz = msgClass;
			this.loader = msgClass.getClassLoader();
			this.name = msgClass.getName();
		}
		public MessageSubclass(int messageTypeVal, String className, ClassLoader classLoader) {
			this.type = messageTypeVal;
			this.name = className;
			this.loader = classLoader;
			this.clazz = null;
		}
		public MessageSubclass(int messageTypeVal, String className, Class<? extends Message> msgClass) {
			this.type = messageTypeVal;
			this.name = className;
			this.clazz = msgClass;
			this.loader = msgClass.getClassLoader();
		}
		/**
		 * @param msgClass Can be null
		 */
		public MessageSubclass(int messageTypeVal, String className, ClassLoader classLoader, Class<? extends Message> msgClass) {
			this.type = messageTypeVal;
			this.name = className;
			this.loader = classLoader;
			this.clazz = msgClass;
		}
		
		public void unregister() {
			synchronized(registry) {
				registry.remove(this.type);
				// Rolls the counter back only when this id was the last one issued. With 32 and 33
				// registered the counter is 34, so unregistering 33 resets it to 33 for reuse,
				// while unregistering 32 leaves it at 34.
				if (registryMessageType == registryNextMessageType(this.type + 1)) {
					registryMessageType = this.type;
				}
				// Runs under the registry lock, so no registration can take this id again before
				// MessageHeader.clear has been called for it.
				MessageHeader.clear(this.type);
			}
		}
	}
	
	private static HashMap<Integer, MessageSubclass> registry = new HashMap<>();
	private static int registryMessageType = 32;	// Messages are manually specified up to 31 - any subclass assignments start over from 32
	/**
	 * Registers message with next available id
	 */
	public static MessageSubclass registerMessageSubclass(Class<? extends Message> messageType) {
		MessageSubclass ms = null;
		synchronized(registry) {
			// Uses the current counter as this class's id and advances the counter past reserved
			// and enum ids; the first call gets 32 and leaves 33. Registering the same class twice
			// gives it two ids.
			int msn = registryMessageType;
			registryMessageType = registryNextMessageType(registryMessageType + 1);
			ms = new MessageSubclass(msn, messageType);
			registry.put(msn, ms);
		}
		return ms;
	}
	
	/**
	 * Builds a fresh placeholder on each call that ties any id to the base Message class.
	 */
	public static MessageSubclass getGenericMessageSubclass(int msn) {
		return new MessageSubclass(msn, "com.fendevio.protocol.Message", Message.class.getClassLoader(), Message.class);
	}
	
	/**
	 * Enum ids yield a new wrapper around their implementation class on each call and registry ids
	 * yield the stored entry; other ids yield a generic Message entry or null, depending on
	 * createIfUnknown.
	 */
	public static MessageSubclass toMessageSubclass(int msn, boolean createIfUnknown) {
		MessageType mt = fromInt(msn);
		if (mt != UNDEFINED) {
			return new MessageSubclass(msn, mt.getImplementationClass());
		}
		synchronized(registry) {
			if (registry.containsKey(msn)) {
				return registry.get(msn);
			}
			else if (createIfUnknown) {
				return MessageType.getGenericMessageSubclass(msn);
			}
		}
		return null;
	}

	public Class<? extends Message> getImplementationClass() {
		return this.implClass;
	}


	public static Class<? extends Message> toClass(int val, ClassLoader cl) {
		// Because createIfUnknown is true, ms is never null, and an unknown id returns
		// Message.class at the first check since the generic entry carries that class.
		MessageSubclass ms = toMessageSubclass(val, true);
		if (ms.clazz != null) {
			return ms.clazz;
		}
		if (ms.loader != null) {
			try {
				return ms.loader.loadClass(ms.name).asSubclass(Message.class);
			}
			catch(Exception e) { } // fall back to the given or default class loader
		}
		
		// Loaders are tried in this order: the entry's own, the caller's, the default from
		// Classes, then Message's. Any failure moves on to the next one, and Message.class is the
		// last resort.
		if (null == cl) {
			cl = Classes.getDefaultClassLoader();
		}
		try {
			return cl.loadClass(ms.name).asSubclass(Message.class);
		}
		catch(Exception e1) {
			try {
				return getGenericMessageSubclass(val).loader.loadClass(ms.name).asSubclass(Message.class);
			}
			catch (Exception e2) { }
		}
		
		return Message.class;
	}
}
