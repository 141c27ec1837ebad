/*
 * Builds and reads device-setting messages whose payload starts with a two-byte header holding a
 * setting number and a one-bit operation, followed by a block specific to that setting. Most
 * constructors and fromJSON go through initParam, which asks Setting.toClass for a SettingPayload
 * subclass, sizes and writes a fresh header when told to, and reflectively builds the payload
 * object bound to this message. The typed accessors then return that object, cast to the class
 * each one asks for. harnessShouldProcessRequest turns an incoming request into a delivery-2 reply
 * by letting a harness read or accept each setting.
 */
package com.fendevio.protocol;

import com.fendevio.core.Bits;
import com.fendevio.core.JSONObject;
import com.fendevio.protocol.settings.AppConfigSetting;
import com.fendevio.protocol.settings.AppConfigValue;
import com.fendevio.protocol.settings.CalibrationResults;
import com.fendevio.protocol.settings.CalibrationSegment;
import com.fendevio.protocol.settings.CameraConfiguration;
import com.fendevio.protocol.settings.CameraData;
import com.fendevio.protocol.settings.CameraSegment;
import com.fendevio.protocol.settings.DeviceSettingsHarness;
import com.fendevio.protocol.settings.DisplayConfiguration;
import com.fendevio.protocol.settings.FirmwareComponent;
import com.fendevio.protocol.settings.FirmwareVersion;
import com.fendevio.protocol.settings.FullCalibration;
import com.fendevio.protocol.settings.FullCalibrationStatus;
import com.fendevio.protocol.settings.IlluminatedIcon;
import com.fendevio.protocol.settings.IlluminatedIconState;
import com.fendevio.protocol.settings.MACAddress;
import com.fendevio.protocol.settings.MostRecentTouchInput;
import com.fendevio.protocol.settings.PartNumber;
import com.fendevio.protocol.settings.SerialNumber;
import com.fendevio.protocol.settings.Setting;
import com.fendevio.protocol.settings.SettingPayload;
import com.fendevio.protocol.settings.SettingPayloadLength;
import com.fendevio.protocol.settings.TestMode;
import com.fendevio.protocol.settings.TestRecord;
import com.fendevio.protocol.settings.TestResult;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fixed part of 2 bytes is the header (HEADER_LENGTH_BYTES); any setting-specific block makes
 * the payload longer.
 */
@RequestPayload(length = 2, variable = true)
@ResponsePayload(length = 2, variable = true)
public class DeviceSetting extends Message {

	/**
	 * The header is read back from the payload the superclass set up; if that payload is shorter
	 * than two bytes, setting() and operation() both give -1. initParam then writes a fresh header
	 * from those values.
	 */
	public DeviceSetting() {
		super(MessageType.DEVICE_SETTING, 1);

		initParam(setting(), operation(), delivery(), true);
	}
	
	/**
	 * Neither initParam nor setPayload runs here, so the payload object stays null and every typed
	 * accessor throws until fromJSON rebuilds it.
	 */
	public DeviceSetting(final int messageDelivery) {
		super(MessageType.DEVICE_SETTING, messageDelivery);
	}
	
	public DeviceSetting(final int messageType, final int messageDelivery) {
		super(messageType, messageDelivery);
	}
	
	/**
	 * Parsing path: setting and operation come from the received header, and forceNewInstance is
	 * false so the received bytes are kept rather than replaced.
	 */
	public DeviceSetting(final byte[] buffer, int offset, int length) {
		super(buffer, offset, length);

		initParam(setting(), operation(), delivery(), false);
	}
	
	public DeviceSetting(final MessageType type, final int messageDelivery, final int setting, final int operation) {
		super(type, messageDelivery);
		
		initParam(setting, operation, messageDelivery, true);
	}
	
	private void initParam(int setting, int operation, int messageDelivery, boolean forceNewInstance) {
		// Delivery is part of the lookup, so a QUERY request and its reply for the same setting
		// can map to different payload classes.
		Class<? extends SettingPayload> parmaClass = Setting.toClass(setting, operation, messageDelivery);
		
		// The base class carries no setting fields, so it is treated the same as having no payload
		// object.
		if(parmaClass == SettingPayload.class) {
			parmaClass = null;
		}
		
		if(forceNewInstance) {
			// Example: a payload class annotated with length 6 gives a 2 + 6 = 8 byte zeroed
			// payload; with no annotation only the header is allocated.
			int payloadLength = HEADER_LENGTH_BYTES;
			if(parmaClass != null) {
				SettingPayloadLength spla = parmaClass.getAnnotation(SettingPayloadLength.class);
				if(spla != null) {
					payloadLength += spla.length();
				}
			}
			
			// This replaces any earlier payload bytes, so fields set before a later initParam call
			// are lost.
			setPayload(new byte[payloadLength], 0, payloadLength, true);
			
			int header = 0;
			header = Bits.setBits(header, setting, Setting.FIELD_MSB_INDEX, Setting.FIELD_LENGTH_BITS);
			// The operation sits in bit 15, so UPDATE adds 0x8000 to the header while QUERY leaves
			// that bit clear.
			header = Bits.setBits(header, operation, Operation.FIELD_MSB_INDEX, Operation.FIELD_LENGTH_BITS);
			Bits.setBytes(header, buffer, payloadIndex(), HEADER_LENGTH_BYTES);
		}
		
		if(parmaClass != null) {
			try {
				// Each payload class needs a public constructor that takes the owning
				// DeviceSetting; it is given this message.
				Constructor<? extends SettingPayload> ctor = parmaClass.getConstructor(DeviceSetting.class);
				parma = ctor.newInstance(this);
			} catch (NoSuchMethodException e) {
				// Every reflection failure is rethrown unchecked, so constructors and fromJSON
				// never declare checked exceptions.
				throw new IllegalStateException(e);
			} catch (SecurityException e) {
				throw new IllegalStateException(e);
			} catch (InstantiationException e) {
				throw new IllegalStateException(e);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			} catch (IllegalArgumentException e) {
				throw new IllegalStateException(e);
			} catch (InvocationTargetException e) {
				throw new IllegalStateException(e);
			}
		} else {
			// Clearing here means rebuilding with a setting that has no payload class drops the
			// previous payload object.
			parma = null;
		}
	}
	
	/**
	 * Same as the MessageType overload but with the type fixed to DEVICE_SETTING.
	 */
	public DeviceSetting(final int messageDelivery, final int setting, final int operation) {
		super(MessageType.DEVICE_SETTING, messageDelivery);
		
		initParam(setting, operation, messageDelivery, true);
	}
	
	/**
	 * Returns -1 while the payload is shorter than the header, as after the (int) constructor.
	 */
	public int setting() {
		if(payloadLength() >= HEADER_LENGTH_BYTES) {
			int header = Bits.getBytes(buffer, payloadIndex(), HEADER_LENGTH_BYTES);
			return Setting.valueOf(Bits.getBits(header, Setting.FIELD_MSB_INDEX, Setting.FIELD_LENGTH_BITS));
		} else {
			return -1;
		}
	}
	
	public int operation() {
		if(payloadLength() >= HEADER_LENGTH_BYTES) {
			int header = Bits.getBytes(buffer, payloadIndex(), HEADER_LENGTH_BYTES);
			// The field is one bit wide and the Number branch of valueOf returns it as is, so a
			// present header always gives 0 or 1.
			return Operation.valueOf(Bits.getBits(header, Operation.FIELD_MSB_INDEX, Operation.FIELD_LENGTH_BITS));
		} else {
			return -1;
		}
	}
	
	@Override
	protected Message fromJSON(JSONObject obj, JsonSchema schema) {
		// Deliveries 1 and 2 always rebuild the payload from "setting" and "operation" and let the
		// payload object read its own fields; delivery 3 rebuilds only when both keys exist and
		// reads no payload fields. Other deliveries leave the message unchanged but still return
		// it.
		if(schema == JsonSchema.WIRELESS_PROTOCOL_L0) {
			if(delivery() == 1 || delivery() == 2) {
				initParam(Setting.valueOf(obj.get("setting")), Operation.valueOf(obj.get("operation")), delivery(), true);

				if(parma != null) {
					parma.fromJSON(obj, schema);
				}
			} else if(delivery() == 3) {
				if(obj.has("setting") && obj.has("operation")) {
					initParam(Setting.valueOf(obj.get("setting")), Operation.valueOf(obj.get("operation")), delivery(), true);
				}
			}

			return this;
		} else {
			return null;
		}
	}
	
	@Override
	protected JSONObject toJSON(JSONObject obj, JsonSchema schema) {
		if(schema == JsonSchema.WIRELESS_PROTOCOL_L0) {
			if(delivery() == 1 || delivery() == 2 ||  delivery() == 3) {
				// Each field is written both as its number and as its name from toString.
				obj.put("setting", setting(), Setting.toString(setting()));
				obj.put("operation", operation(), Operation.toString(operation()));
	
				// Payload fields are written into the same JSON object, beside setting and
				// operation.
				if(parma != null) {
					parma.toJSON(obj, schema);
				}
			}

			// For deliveries outside 1 to 3 the object comes back unchanged.
			return obj;
		} else {
			return null;
		}
	}
	
	public static class Header {
		public static final int PAYLOAD_OFFSET_BYTES = 0;
		public static final int FIELD_LENGTH_BITS = 16;
	}
	/**
	 * 16 bits / 8 = 2 bytes.
	 */
	public static final int HEADER_LENGTH_BYTES = Header.FIELD_LENGTH_BITS / 8;
	
	public static class Operation {
		public static final int QUERY = 0;
		public static final int UPDATE = 1;
		
		public static final int FIELD_MSB_INDEX = 15;
		public static final int FIELD_LENGTH_BITS = 1;
		
		/**
		 * A new array is built on each call, so callers may modify it.
		 */
		public static int[] values() {
			int[] constants = { QUERY, UPDATE };
			return constants;
		}
		
		public static String toString(int operation) {
			switch(operation) {
			case QUERY: return "QUERY";
			case UPDATE: return "UPDATE";
			// Example: 2 gives "UNKNOWN_DEVICE_SETTING_OPERATION_0x2", a form valueOf parses back
			// to 2.
			default: return String.format(Locale.ROOT, "UNKNOWN_DEVICE_SETTING_OPERATION_0x%x", operation);
			}
		}
		
		/**
		 * Accepts a Number, a numeric string, a name in any case, or the unknown form from
		 * toString; null gives -1.
		 */
		public static int valueOf(final Object o) {
			if(o == null) {
				return -1;
			} else if(o instanceof Number) {
				return ((Number)o).intValue();
			} else {
				int d = -1;
				try {
					// "1.0" gives 1; non-numeric text and negative numbers fall through to name
					// matching, so "-1" ends in IllegalArgumentException.
					d = (int)Double.parseDouble(o.toString());
				} catch(NumberFormatException e) {
					d = -1;
				}
				
				if(d >= 0) {
					return d;
				} else {
					// Upper-casing makes "update" match and turns the toString prefix "0x" into
					// "0X" for the pattern.
					String str = o.toString().toUpperCase(Locale.ROOT);
					
					switch(str) {
					case "QUERY": return QUERY;
					case "UPDATE": return UPDATE;
					default:
						Pattern p = Pattern.compile("UNKNOWN_DEVICE_SETTING_OPERATION_0X([0-9A-F]+)");
						Matcher m = p.matcher(str);
						if(m.matches()) {
							// Example: "UNKNOWN_DEVICE_SETTING_OPERATION_0x1f" gives 31; more hex
							// digits than an int holds throw NumberFormatException.
							d = Integer.parseInt(m.group(1), 16);
							return d;
						} else {
							throw new IllegalArgumentException(String.format(Locale.ROOT, "No known device setting operation \"%s\" in protocol", str));
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Payload object for the current setting, operation and delivery, or null when none applies.
	 */
	private SettingPayload parma;
	
	/**
	 * May return null, unlike the typed accessors.
	 */
	public SettingPayload additionalPayload() {
		return parma;
	}
	
	/**
	 * Throws NullPointerException when there is no payload object and IllegalStateException naming
	 * setting, operation and delivery when it is not of the requested class; subclasses of the
	 * requested class are accepted.
	 */
	private static <T> T parmaOf(DeviceSetting self, Class<T> parmaClass) {
		if(self.parma == null) {
			throw new NullPointerException();
		} else if(parmaClass.isAssignableFrom(self.parma.getClass())) {
			return parmaClass.cast(self.parma);
		} else {
			throw new IllegalStateException(String.format(Locale.ROOT, 
					"DEVICE_SETTING with setting=%d (%s), operation=%d (%s), messageDelivery=%d (%s) does not have the fields of %s",
					self.setting(), Setting.toString(self.setting()),
					self.operation(), Operation.toString(self.operation()),
					self.delivery(), MessageDelivery.toString(self.delivery()),
					parmaClass.toString()));
		}
	}
	
	//
	//	Convenience accessors
	//
	
	public PartNumber partNumber() { return parmaOf(this, PartNumber.class); }
	/**
	 * Every accessor here casts the same single payload object, so only those matching the class
	 * chosen by initParam succeed.
	 */
	public SerialNumber serialNumber() { return parmaOf(this, SerialNumber.class); }
	public FirmwareVersion firmwareVersion() { return parmaOf(this, FirmwareVersion.class); }
	public FullCalibrationStatus fullCalibrationStatus() { return parmaOf(this, FullCalibrationStatus.class); }
	public FullCalibration fullCalibration() { return parmaOf(this, FullCalibration.class); }
	public MACAddress macAddress() { return parmaOf(this, MACAddress.class); }
	public CameraConfiguration cameraConfiguration() { return parmaOf(this, CameraConfiguration.class); }
	public CameraSegment cameraSegment() { return parmaOf(this, CameraSegment.class); }
	public CameraData cameraData() { return parmaOf(this, CameraData.class); }
	public DisplayConfiguration displayConfiguration() { return parmaOf(this, DisplayConfiguration.class); }
	public TestResult testResult() { return parmaOf(this, TestResult.class); }
	public TestRecord testRecord() { return parmaOf(this, TestRecord.class); }
	public IlluminatedIcon illuminatedIcon() { return parmaOf(this, IlluminatedIcon.class); }
	public IlluminatedIconState illuminatedIconState() { return parmaOf(this, IlluminatedIconState.class); }
	public MostRecentTouchInput mostRecentTouchInput() { return parmaOf(this, MostRecentTouchInput.class); }
	public CalibrationSegment calibrationSegment() { return parmaOf(this, CalibrationSegment.class); }
	public CalibrationResults calibrationResults() { return parmaOf(this, CalibrationResults.class); }
	public TestMode testMode() { return parmaOf(this, TestMode.class); }
	public FirmwareComponent firmwareComponent() { return parmaOf(this, FirmwareComponent.class); }
	public AppConfigSetting appConfigSetting() { return parmaOf(this, AppConfigSetting.class); }
	public AppConfigValue appConfigValue() { return parmaOf(this, AppConfigValue.class); }
	
	/**
	 * Rebuilds the payload as the current two header bytes followed by length copied bytes, e.g.
	 * length 4 gives 6 bytes; initParam is not called, so the payload object is not recreated.
	 */
	public DeviceSetting setProvisionTestAdditionalPayload(byte[] buffer, int offset, int length) {
		byte[] payload = new byte[HEADER_LENGTH_BYTES + length];
		Bits.copyBytes(payload, 0, this.buffer, payloadIndex(), HEADER_LENGTH_BYTES);
		if(length > 0) {
			Bits.copyBytes(payload, HEADER_LENGTH_BYTES, buffer, offset, length);
		}
		setPayload(payload, 0, payload.length, true);
		
		return this;
	}
	
	/**
	 * Returns null when there is no harness, when the harness refuses a write or a checked read,
	 * or when the operation is not handled for that setting; otherwise returns the reply the
	 * harness filled.
	 */
	public static DeviceSetting harnessShouldProcessRequest(DeviceSettingsHarness harness,
															DeviceSetting message,
															SessionLayer sl,
															com.fendevio.protocol.TransportLayer tl) {
		if(harness == null) {
			return null;
		}
		
		// The reply is built first so its payload object exists for the harness to fill.
		DeviceSetting output = new DeviceSetting(2, message.setting(), message.operation());
		
		// Settings not listed, such as 19, fall to default and return the reply as built.
		switch(message.setting()) {
		case 1:
		case 2:
			if(message.operation() == Operation.QUERY) {
				// The harness result is not checked for this read, so the reply is returned either
				// way.
				harness.deviceSettingsHarnessShouldReadPartNumber(message.setting(), output.partNumber(), sl, tl);
			} else {
				if(harness.deviceSettingsHarnessShouldWritePartNumber(message.setting(), message.partNumber(), sl, tl)) {
					// An accepted write is echoed back: the reply carries the request's value and
					// crc.
					output.partNumber().setPartNumber(message.partNumber().partNumber());
					output.partNumber().setCrc(message.partNumber().crc());
				} else {
					return null;
				}
			}
			break;
			
		case 3:
		case 4:
			if(message.operation() == Operation.QUERY) {
				harness.deviceSettingsHarnessShouldReadSerialNumber(message.setting(), output.serialNumber(), sl, tl);
			} else {
				if(harness.deviceSettingsHarnessShouldWriteSerialNumber(message.setting(), message.serialNumber(), sl, tl)) {
					output.serialNumber().setSerialNumber(message.serialNumber().serialNumber());
					output.serialNumber().setCrc(message.serialNumber().crc());
				} else {
					return null;
				}
			}
			break;
			
		case 5:
		case 6:
		case 7:
		case 8:
			if(message.operation() == Operation.QUERY) {
				harness.deviceSettingsHarnessShouldReadFirmwareVersion(message.setting(), output.firmwareVersion(), sl, tl);
			} else {
				// Firmware versions are query-only; an UPDATE returns null.
				return null;
			}
			break;
			
		case 9:
		case 10:
			if(message.operation() == Operation.QUERY) {
				harness.deviceSettingsHarnessShouldReadMacAddress(message.setting(), output.macAddress(), sl, tl);
			} else {
				if(harness.deviceSettingsHarnessShouldWriteMacAddress(message.setting(), message.macAddress(), sl, tl)) {
					output.macAddress().setMacAddress(message.macAddress().macAddress());
					output.macAddress().setCrc(message.macAddress().crc());
				} else {
					return null;
				}
			}
			break;
			
		case 11:
			if(message.operation() != Operation.QUERY
					|| !harness.deviceSettingsHarnessShouldReadCameraConfiguration(output.cameraConfiguration(), sl, tl)) {
				return null;
			}
			break;
			
		case 12:
		case 13:
			if(message.operation() != Operation.QUERY
					|| !harness.deviceSettingsHarnessShouldReadCameraData(message.setting(), message.cameraSegment(), output.cameraData(), sl, tl)) {
				return null;
			}
			break;
			
		case 14:
		case 15:
			if(message.operation() == Operation.QUERY) {
				if(!harness.deviceSettingsHarnessShouldReadTestRecord(message.setting(), output.testRecord(), sl, tl)) {
					return null;
				}
			} else {
				// An UPDATE carries a test result but the reply carries a test record.
				if(!harness.deviceSettingsHarnessShouldWriteTestResult(message.setting(), message.testResult(), output.testRecord(), sl, tl)) {
					return null;
				}
			}
			break;
			
		case 16:
			if(message.operation() == Operation.QUERY) {
				if(!harness.deviceSettingsHarnessShouldReadIlluminatedIcon(message.illuminatedIcon(), output.illuminatedIconState(), sl, tl)) {
					return null;
				}
			} else {
				if(!harness.deviceSettingsHarnessShouldWriteIlluminatedIcon(message.illuminatedIconState(), output.illuminatedIconState(), sl, tl)) {
					return null;
				}
			}
			break;
			
		case 17:
			if(message.operation() != Operation.QUERY
					|| !harness.deviceSettingsHarnessShouldReadMostRecentTouchInput(output.mostRecentTouchInput(), sl, tl)) {
				return null;
			}
			break;
			
		case 18:
			if(message.operation() != Operation.QUERY
					|| !harness.deviceSettingsHarnessShouldReadCalibrationResults(message.calibrationSegment(), output.calibrationResults(), sl, tl)) {
				return null;
			}
			break;
			
		case 20:
			if(message.operation() == Operation.QUERY) {
				if(!harness.deviceSettingsHarnessShouldReadTestMode(message.testMode(), output.testMode(), sl, tl)) {
					return null;
				}
			} else {
				if(!harness.deviceSettingsHarnessShouldWriteTestMode(message.testMode(), output.testMode(), sl, tl)) {
					return null;
				}
			}
			break;
			
		case 21:
			// Only a QUERY is checked with the harness; an UPDATE returns the reply as built.
			if(message.operation() == Operation.QUERY
					&& !harness.deviceSettingsHarnessShouldReadFirmwareComponent(message.firmwareComponent(), output.firmwareComponent(), sl, tl)) {
				return null;
			}
			break;
			
		default:
			break;
		}
		
		return output;
	}
}
