/*
 * Turns a Bluetooth class-of-device integer into a JSONObject. parse splits the integer with three
 * masks: service bits 13–23, major bits 8–12 and minor bits 0–7. Each masked value is recorded
 * along with an eight-digit hex string. The service part, with a list of named service bits, is
 * emitted only when the two lowest bits are zero, while the device part is always emitted. A
 * switch on the major key adds a major label and, per major, reads a minor key or single flag
 * bits; keys without a case simply get no label.
 */
package com.fendevio.core;

import java.util.Locale;

public class BluetoothDeviceClass
{

/////////////////////////
// Internal Definitions
/////////////////////////

private static final int MASK_SERVICE = 0xFFE000;

/**
 * 0x001F00 keeps bits 8–12 without shifting them down, so a major key of 1 shows as 0x100.
 */
private static final int MASK_MAJOR = 0x001F00;

/**
 * 0x0000FF keeps bits 0–7, which includes the two low bits that the service check tests.
 */
private static final int MASK_MINOR = 0x0000FF;

/////////////////
// Public Methods
////////////////

public static JSONObject parse(int bluetoothClass)
{

  // The top-level object gets "service" only when the low two bits are zero, and "device" in every
  // case.
  JSONObject ret = new JSONObject();

  // If the least significant 2 bits are not 0, then this is invalid according
  // to the Architecture Specification. In that case, we will not parse
  // any of this as it doesn't correspond to valid Bluetooth class. However, for
  // value bits corresponding to sections that we are more sure about, we will
  // output them.
  if((bluetoothClass & 0x3) == 0)
  {

    // Filled with service names in bit order, lowest bit first.
    JSONArray serviceList = new JSONArray();

    // Index i is tested as bit 13 + i, so the eleven entries cover bits 13–23, the same span as
    // MASK_SERVICE; a null entry marks a bit that gets no name.
    final String[] BLUETOOTH_SERVICES =
    {
             "Limited Discoverable Mode",
             null,
             null,
             "Positioning",
             "Networking",
             "Rendering",
             "Capturing",
             "Object Transfer",
             "Audio",
             "Telephony",
             "Information"
    };

    for(int i = 0; i < BLUETOOTH_SERVICES.length; ++i)
    {

      // Not all bits map to a service class and are reserved for future use.
      if(BLUETOOTH_SERVICES[i] != null && Bits.testFlag(bluetoothClass, 13 + i))
        serviceList.put(BLUETOOTH_SERVICES[i]);

    }

    JSONObject service = new JSONObject();

    // Masked but not shifted; e.g. 0x5A020C gives 0x5A0000, written as "0x005a0000".
    final int SERVICE_VALUE = bluetoothClass & MASK_SERVICE;

    service.put("value", SERVICE_VALUE, String.format(Locale.ROOT, "0x%08x", SERVICE_VALUE));

    // An empty list is left out, so "services" is absent rather than empty when no named bit is
    // set.
    if(serviceList.length() > 0)
      service.put("services", serviceList);

    ret.put("service", service);

  }

  JSONObject device = new JSONObject();

  JSONObject major = new JSONObject();

  JSONObject minor = new JSONObject();

  // For 0x5A020C the major value is 0x0200 and the minor value 0x0C, written as "0x00000200" and
  // "0x0000000c".
  final int MAJOR_VALUE = bluetoothClass & MASK_MAJOR;

  final int MINOR_VALUE = bluetoothClass & MASK_MINOR;

  major.put("value", MAJOR_VALUE, String.format(Locale.ROOT, "0x%08x", MAJOR_VALUE));

  minor.put("value", MINOR_VALUE, String.format(Locale.ROOT, "0x%08x", MINOR_VALUE));

  // The key comes from Bits.getBits. Both "value" entries are already written, so a key with no
  // arm still yields a major and a minor object holding only their values.
  switch(Bits.getBits(bluetoothClass, 8 + 4, 5))
  {

    case 0:
    {

      major.put("major", "Miscellaneous");

      break;

    }

    case 1:
    {

      major.put("major", "Computer");

      // Keys 0–7 are labelled; any other key leaves minor with only its value.
      switch(Bits.getBits(bluetoothClass, 2 + 5, 6))
      {

        case 0:
        {

          minor.put("minor", "Uncategorized");

          break;

        }

        case 1:
        {

          minor.put("minor", "Desktop workstation");

          break;

        }

        case 2:
        {

          minor.put("minor", "Server-class computer");

          break;

        }

        case 3:
        {

          minor.put("minor", "Laptop");

          break;

        }

        case 4:
        {

          minor.put("minor", "Handheld PC/PDA");

          break;

        }

        case 5:
        {

          minor.put("minor", "Palm-size PC/PDA");

          break;

        }

        case 6:
        {

          minor.put("minor", "Wearable computer");

          break;

        }

        case 7:
        {

          minor.put("minor", "Tablet");

          break;

        }

      }

      break;

    }

    case 2:
    {

      major.put("major", "Phone");

      // Keys 0–5 are labelled; any other key adds no minor label.
      switch(Bits.getBits(bluetoothClass, 2 + 5, 6))
      {

        case 0:
        {

          minor.put("minor", "Uncategorized");

          break;

        }

        case 1:
        {

          minor.put("minor", "Cellular");

          break;

        }

        case 2:
        {

          minor.put("minor", "Cordless");

          break;

        }

        case 3:
        {

          minor.put("minor", "Smartphone");

          break;

        }

        case 4:
        {

          minor.put("minor", "Wired modem or voice gateway");

          break;

        }

        case 5:
        {

          minor.put("minor", "Common ISDN access");

          break;

        }

      }

      break;

    }

    case 3:
    {

      major.put("major", "LAN/Network Access Point");

      // Fetched with arguments 2 + 5 and 3 instead of the 2 + 5 and 6 used by most majors; key 0
      // reads as fully available and 7 as no service.
      switch(Bits.getBits(bluetoothClass, 2 + 5, 3))
      {

        case 0:
        {

          minor.put("minor", "Fully available");

          break;

        }

        case 1:
        {

          minor.put("minor", "1% to 17% utilized");

          break;

        }

        case 2:
        {

          minor.put("minor", "17% to 33% utilized");

          break;

        }

        case 3:
        {

          minor.put("minor", "33% to 50% utilized");

          break;

        }

        case 4:
        {

          minor.put("minor", "50% to 67% utilized");

          break;

        }

        case 5:
        {

          minor.put("minor", "67% to 83% utilized");

          break;

        }

        case 6:
        {

          minor.put("minor", "83% to 99% utilized");

          break;

        }

        case 7:
        {

          minor.put("minor", "No service available");

          break;

        }

      }

      break;

    }

    case 4:
    {

      major.put("major", "Audio/Video");

      // The case list has no 3 or 17, so those keys, like any key above 18, get no label.
      switch(Bits.getBits(bluetoothClass, 2 + 5, 6))
      {

        case 0:
        {

          minor.put("minor", "Uncategorized");

          break;

        }

        case 1:
        {

          minor.put("minor", "Wearable Headset Device");

          break;

        }

        case 2:
        {

          minor.put("minor", "Hands-free Device");

          break;

        }

        case 4:
        {

          minor.put("minor", "Microphone");

          break;

        }

        case 5:
        {

          minor.put("minor", "Loudspeaker");

          break;

        }

        case 6:
        {

          minor.put("minor", "Headphones");

          break;

        }

        case 7:
        {

          minor.put("minor", "Portable Audio");

          break;

        }

        case 8:
        {

          minor.put("minor", "Car audio");

          break;

        }

        case 9:
        {

          minor.put("minor", "Set-top box");

          break;

        }

        case 10:
        {

          minor.put("minor", "HiFi Audio Device");

          break;

        }

        case 11:
        {

          minor.put("minor", "VCR");

          break;

        }

        case 12:
        {

          minor.put("minor", "Video Camera");

          break;

        }

        case 13:
        {

          minor.put("minor", "Camcorder");

          break;

        }

        case 14:
        {

          minor.put("minor", "Video Monitor");

          break;

        }

        case 15:
        {

          minor.put("minor", "Video Display and Loudspeaker");

          break;

        }

        case 16:
        {

          minor.put("minor", "Video Conferencing");

          break;

        }

        case 18:
        {

          minor.put("minor", "Gaming/Toy");

          break;

        }

      }

      break;

    }

    case 5:
    {

      major.put("major", "Peripheral");

      // Fetched with arguments 2 + 3 and 4, unlike most majors, while bits 6 and 7 are tested on
      // their own below.
      switch(Bits.getBits(bluetoothClass, 2 + 3, 4))
      {

        case 0:
        {

          minor.put("minor", "Uncategorized");

          break;

        }

        case 1:
        {

          minor.put("minor", "Joystick");

          break;

        }

        case 2:
        {

          minor.put("minor", "Gamepad");

          break;

        }

        case 3:
        {

          minor.put("minor", "Remote control");

          break;

        }

        case 4:
        {

          minor.put("minor", "Sensing device");

          break;

        }

        case 5:
        {

          minor.put("minor", "Digitizer tablet");

          break;

        }

        case 6:
        {

          minor.put("minor", "Card Reader");

          break;

        }

        case 7:
        {

          minor.put("minor", "Digital Pen");

          break;

        }

        case 8:
        {

          minor.put("minor", "Handheld scanner");

          break;

        }

        case 9:
        {

          minor.put("minor", "Handheld gestural input device");

          break;

        }

      }

      // For this major both flags are always written as booleans, whatever the subtype key is.
      minor.put("keyboard", Bits.testFlag(bluetoothClass, 6));

      minor.put("pointing", Bits.testFlag(bluetoothClass, 7));

      break;

    }

    case 6:
    {

      major.put("major", "Imaging");

      // Each set flag among bits 4–7 adds a true key. The first one sets its own name, and any
      // further one turns the label into "Multifunction"; e.g. bits 5 and 7 give "Camera", then
      // "Multifunction".
      String minorString = null;

      if(Bits.testFlag(bluetoothClass, 4))
      {

        minor.put("display", true);

        minorString = "Display";

      }

      if(Bits.testFlag(bluetoothClass, 5))
      {

        minor.put("camera", true);

        minorString = minorString == null ? "Camera" : "Multifunction";

      }

      if(Bits.testFlag(bluetoothClass, 6))
      {

        minor.put("scanner", true);

        minorString = minorString == null ? "Scanner" : "Multifunction";

      }

      if(Bits.testFlag(bluetoothClass, 7))
      {

        minor.put("printer", true);

        minorString = minorString == null ? "Printer" : "Multifunction";

      }

      // With none of the four flags set, neither a minor label nor any flag key is written.
      if(minorString != null)
        minor.put("minor", minorString);

      break;

    }

    case 7:
    {

      major.put("major", "Wearable");

      // There is no case for key 0, so only keys 1–5 get a label.
      switch(Bits.getBits(bluetoothClass, 2 + 5, 6))
      {

        case 1:
        {

          minor.put("minor", "Wristwatch");

          break;

        }
        case 2:
        {

          minor.put("minor", "Pager");

          break;

        }

        case 3:
        {

          minor.put("minor", "Jacket");

          break;

        }

        case 4:
        {

          minor.put("minor", "Helmet");

          break;

        }

        case 5:
        {

          minor.put("minor", "Glasses");

          break;

        }

      }

      break;

    }

    case 8:
    {

      major.put("major", "Toy");

      // As with Wearable, key 0 has no label here.
      switch(Bits.getBits(bluetoothClass, 2 + 5, 6))
      {

        case 1:
        {

          minor.put("minor", "Robot");

          break;

        }
        case 2:
        {

          minor.put("minor", "Vehicle");

          break;

        }

        case 3:
        {

          minor.put("minor", "Doll / Action figure");

          break;

        }

        case 4:
        {

          minor.put("minor", "Controller");

          break;

        }

        case 5:
        {

          minor.put("minor", "Game");

          break;

        }

      }

      break;

    }

    case 9:
    {

      major.put("major", "Health");

      // Keys 0–15 are labelled, with 0 written as "Undefined" rather than "Uncategorized".
      switch(Bits.getBits(bluetoothClass, 2 + 5, 6))
      {

        case 0:
        {

          minor.put("minor", "Undefined");

          break;

        }

        case 1:
        {

          minor.put("minor", "Blood Pressure Monitor");

          break;

        }

        case 2:
        {

          minor.put("minor", "Thermometer");

          break;

        }

        case 3:
        {

          minor.put("minor", "Weighing Scale");

          break;

        }

        case 4:
        {

          minor.put("minor", "Glucose Meter");

          break;

        }

        case 5:
        {

          minor.put("minor", "Pulse Oximeter");

          break;

        }

        case 6:
        {

          minor.put("minor", "Heart/Pulse Rate Monitor");

          break;

        }

        case 7:
        {

          minor.put("minor", "Health Data Display");

          break;

        }

        case 8:
        {

          minor.put("minor", "Step Counter");

          break;

        }

        case 9:
        {

          minor.put("minor", "Body Composition Analyzer");

          break;

        }

        case 10:
        {

          minor.put("minor", "Peak Flow Monitor");

          break;

        }

        case 11:
        {

          minor.put("minor", "Medication Monitor");

          break;

        }

        case 12:
        {

          minor.put("minor", "Knee Prosthesis");

          break;

        }

        case 13:
        {

          minor.put("minor", "Ankle Prosthesis");

          break;

        }

        case 14:
        {

          minor.put("minor", "Generic Health Manager");

          break;

        }

        case 15:
        {

          minor.put("minor", "Personal Mobility Device");

          break;

        }

      }

      break;

    }

    case 31:
    {

      // Any major key without an arm, other than those listed, leaves major holding only its
      // value.
      major.put("major", "Uncategorized");

      break;

    }

  }

  // major and minor are attached only after the switch, so every arm writes into the same two
  // objects before they are nested under "device".
  device.put("major", major);

  device.put("minor", minor);

  ret.put("device", device);

  return ret;

}

}
