/*
 * Models the payload of a device-information message in two forms: a six-byte request carrying one
 * EUI (delivery 1) and a 95-byte response describing a board (delivery 2). Nested classes each fix
 * one field's byte offset and width, chaining each offset from the field before it, and the
 * instance accessors read and write those slices of the inherited buffer at payloadIndex(),
 * throwing IllegalStateException when the delivery form doesn't match. Synchronized static methods
 * keep process-wide defaults: serial number, firmware version, Bluetooth and Wi-Fi addresses and
 * the chosen IPv4 network interface. getDefaultDeviceInformation combines these defaults with
 * pairing URLs and a model description to build a response. toJSON and fromJSON map the fields to
 * and from one JSON schema, and helper methods derive pairing URLs, a model match, a display name,
 * an identifier and a token from the stored fields.
 */
package com.fendevio.protocol;

import static com.fendevio.core.Bits.I8;
import static com.fendevio.core.Bits.U8;
import static com.fendevio.core.Bits.copyBytes;
import static com.fendevio.core.Bits.getBits;
import static com.fendevio.core.Bits.getBytes;
import static com.fendevio.core.Bits.getBytes64;
import static com.fendevio.core.Bits.setBits;
import static com.fendevio.core.Bits.setBytes;
import static com.fendevio.core.Bits.setBytes64;
import static com.fendevio.core.Bits.setBytesToZero;
import static com.fendevio.core.Bits.setFlag;
import static com.fendevio.core.Bits.testBytesAreZero;
import static com.fendevio.core.Bits.testFlag;
import static com.fendevio.core.Strings.isNullOrWhiteSpace;

import com.fendevio.core.Booleans;
import com.fendevio.core.Dates;
import com.fendevio.core.EUI;
import com.fendevio.core.Identifiers;
import com.fendevio.core.JSONObject;
import com.fendevio.core.Numbers;
import com.fendevio.core.Tuple;
import com.fendevio.core.UTF8;
import com.fendevio.core.VersionNumbers;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

/**
 * Both lengths come from the field constants below, so adding, moving or resizing a field changes
 * the declared payload size with no separate edit here.
 */
@RequestPayload(length = DeviceInformation.REQUEST_PAYLOAD_LENGTH_BYTES)
@ResponsePayload(length = DeviceInformation.RESPONSE_PAYLOAD_LENGTH_BYTES)
public class DeviceInformation
    extends Message
{
    /**
     * 0 + 48 / 8 = 6 bytes: the request holds only RequestEui.
     */
    public static final int REQUEST_PAYLOAD_LENGTH_BYTES = RequestEui.PAYLOAD_OFFSET_BYTES + RequestEui.FIELD_LENGTH_BITS / Byte.SIZE;
    /**
     * The response ends after the last field in the offset chain: 79 + 128 / 8 = 95 bytes. A field
     * appended after IPAddrV6 must be reflected in this expression.
     */
    public static final int RESPONSE_PAYLOAD_LENGTH_BYTES = IPAddrV6.PAYLOAD_OFFSET_BYTES + IPAddrV6.FIELD_LENGTH_BITS / Byte.SIZE;

    /**
     * Opaque caller data that is never written to the buffer or to JSON. It is shared by reference
     * with clones and attached to every PairingUrl this message creates.
     */
    public Object extra;

    /**
     * A 16-byte UTF-8 field at the start of the response payload. Its static initializer computes
     * the default serial number when the class is first used. That calls Btaddr.getDefaultBtaddr
     * and so fixes a random Bluetooth address if none was set earlier, so set the address first if
     * the default serial must reflect it.
     */
    public static final class SerialNumber
    {
        public static final int PAYLOAD_OFFSET_BYTES = 0x00;
        public static final int FIELD_LENGTH_BYTES = 0x10;
        public static final int FIELD_LENGTH_BITS = Byte.SIZE * FIELD_LENGTH_BYTES;

        /**
         * Read and written only through the synchronized accessor pair below, which lock this
         * class.
         */
        private static String DEFAULT_SERIAL_NUMBER;
        public static synchronized String getDefaultSerialNumber() { return DEFAULT_SERIAL_NUMBER; }
        /**
         * Null or blank input resets the value to a freshly computed default instead of being
         * stored.
         */
        public static synchronized void setDefaultSerialNumber(String value)
        {
            if (isNullOrWhiteSpace(value))
                value = createDefault(KappBoardModelInfo.MODELS[0]);
            else
            {
                // Round-trips the text through a zeroed buffer the size of the field, so the
                // stored default is limited to what UTF8.encode fits into 16 bytes, the same bytes
                // setSerialNumber puts on the wire.
                byte[] buffer = new byte[FIELD_LENGTH_BYTES];
                UTF8.encode(value, buffer, 0, FIELD_LENGTH_BYTES);
                value = UTF8.decode(buffer);
            }
            DEFAULT_SERIAL_NUMBER = value;
        }

        /**
         * Combines the package build time with the device identifier and the model's vendor and
         * product codes. The build time is in milliseconds, or the current time when no build
         * version can be read. SerialNumberFormat decides the text layout.
         */
        public static String createDefault(long deviceIdentifier, KappBoardModelInfo modelInfo)
        {
            long packageVersion = getPackageImplementationVersion();

            return SerialNumberFormat.toString(packageVersion, deviceIdentifier, modelInfo.serialNumberVendorCode, modelInfo.serialNumberProductCode);
        }
        /**
         * Uses the default Bluetooth address as the device identifier, which creates a random
         * address on the first call if none was set.
         */
        public static String createDefault(KappBoardModelInfo modelInfo) { return createDefault(Btaddr.getDefaultBtaddr().toLong(), modelInfo); }

        static { DEFAULT_SERIAL_NUMBER = createDefault(KappBoardModelInfo.MODELS[0]); }
    }

    public static final class FirmwareVersion
    {
        /**
         * 16 + 32 / 8 = 20: the version word follows the four-byte part number.
         */
        public static final int PAYLOAD_OFFSET_BYTES = SystemPartNumber.PAYLOAD_OFFSET_BYTES + SystemPartNumber.FIELD_LENGTH_BITS / Byte.SIZE;
        public static final int FIELD_LENGTH_BITS = Integer.SIZE;
        /**
         * (1L << 32) - 1 = 4294967295, computed in long because an int shift by 32 shifts by 0 and
         * would give 1 - 1 = 0.
         */
        public static final long MAX_VALUE = (1L << FIELD_LENGTH_BITS) - 1;

        public static String toString(int value)
        {
            return VersionNumbers.format(value);
        }

        /**
         * Prefers the package specification version when it comes back positive. Zero (no package
         * or a blank version) or a value with bit 31 set falls through to a version derived from
         * the build timestamp.
         */
        public static int createDefault()
        {
            int value = getPackageSpecificationVersion();

            if (value > 0)
                return value;

            value = VersionNumbers.versionFromTimestamp(getPackageImplementationVersion());

            return value;
        }

        /**
         * Computed once at class initialization; it changes afterwards only through
         * setDefaultFirmwareVersion.
         */
        private static int DEFAULT = createDefault();
        public static synchronized int getDefaultFirmwareVersion() { return DEFAULT; }
        public static synchronized void setDefaultFirmwareVersion(int value) { DEFAULT = value; }
    }

    /**
     * A two-byte width at offset 24. toJSON prints it divided by 10 as millimetres, so the unit is
     * tenths of a millimetre, 65535 at most.
     */
    public static final class PhysicalWidth
    {
        public static final int PAYLOAD_OFFSET_BYTES = FirmwareVersion.PAYLOAD_OFFSET_BYTES + FirmwareVersion.FIELD_LENGTH_BITS / Byte.SIZE;
        public static final int FIELD_LENGTH_BITS = Short.SIZE;

        public static final int MAX_VALUE = (1 << FIELD_LENGTH_BITS) - 1;
    }

    /**
     * A two-byte height at offset 26, with the same unit and range as PhysicalWidth.
     */
    public static final class PhysicalHeight
    {
        public static final int PAYLOAD_OFFSET_BYTES = PhysicalWidth.PAYLOAD_OFFSET_BYTES + PhysicalWidth.FIELD_LENGTH_BITS / Byte.SIZE;
        public static final int FIELD_LENGTH_BITS = Short.SIZE;

        public static final int MAX_VALUE = (1 << FIELD_LENGTH_BITS) - 1;
    }

    /**
     * Offset 0x10 directly follows the 16-byte serial number. FirmwareVersion chains its offset
     * from here, so this constant anchors the layout of every later response field.
     */
    public static final class SystemPartNumber
    {
        public static final int PAYLOAD_OFFSET_BYTES = 0x10;
        public static final int FIELD_LENGTH_BITS = Integer.SIZE;

        public static final long MAX_VALUE = (1L << FIELD_LENGTH_BITS) - 1;

        /**
         * A known part number maps to the model name. Anything else prints as an unsigned 32-bit
         * number, so -1 prints as 4294967295.
         */
        public static String toString(long value)
        {
            KappBoardModelInfo result = KappBoardModelInfo.modelByPartNumber(value);
            if (result != null)
                return result.name;

            return String.format("UNKOWN_MAKEMODEL_%d", value & 0xFFFFFFFFL);
        }
    }

    /**
     * The only request field: a 48-bit EUI at payload offset 0.
     */
    public static class RequestEui
    {
        public static final int PAYLOAD_OFFSET_BYTES = 0x00;
        public static final int FIELD_LENGTH_BITS = Short.SIZE + 4 * Byte.SIZE;
    }

    /**
     * Capability flags. Contains the following fields:
     * 
     * <ul>
     *  <li>{@link RequiresSecurityExchange}</li>
     *  <li>{@link RequiresEncryption}</li>
     *  <li>{@link RequiresConnectionPasskey}</li>
     *  <li>{@link RequiresConfigurationPasskey}</li>
     *  <li>{@link Level}</li>
     *  <li>{@link DisableSharing}</li>
     *  <li>{@link Analog}</li>
     *  <li>{@link InUse}</li>
     * </ul>
     */
    private static class Capabilities
    {
        /**
         * 26 + 16 / 8 = 28: a single byte that holds every flag bit plus the two-bit Level.
         */
        public static final int PAYLOAD_OFFSET_BYTES = PhysicalHeight.PAYLOAD_OFFSET_BYTES + PhysicalHeight.FIELD_LENGTH_BITS / 8;
        public static final int FIELD_LENGTH_BITS = Byte.SIZE;
    }

    /**
     * Index 7, the top bit of the capabilities byte.
     */
    public static final class RequiresSecurityExchange
    {
        /** The default value of this field. */
        public static final boolean DEFAULT = true;
        /** The most significant bit index of this field. */
        public static final int FIELD_MSB_INDEX = Byte.SIZE - 1;
    }

    /**
     * Index 6 of the capabilities byte.
     */
    public static final class RequiresEncryption
    {
        /** The default value of this field. */
        public static final boolean DEFAULT = true;
        /** The most significant bit index of this field. */
        public static final int FIELD_MSB_INDEX = Byte.SIZE - 2;
    }

    /**
     * Index 5 of the capabilities byte.
     */
    public static final class RequiresConnectionPasskey
    {
        /** The default value of this field. */
        public static final boolean DEFAULT = false;
        /** The most significant bit index of this field. */
        public static final int FIELD_MSB_INDEX = Byte.SIZE - 3;
    }

    /**
     * Index 4 of the capabilities byte.
     */
    public static final class RequiresConfigurationPasskey
    {
        /** The default value of this field. */
        public static final boolean DEFAULT = false;
        /** The most significant bit index of this field. */
        public static final int FIELD_MSB_INDEX = Byte.SIZE - 4;
    }

    /**
     * Level goes through getBits and setBits with its two-bit width rather than through testFlag,
     * so it carries a small integer (0 to 3) instead of a boolean.
     */
    public static final class Level
    {
        /** The default value of this field. */
        public static final int DEFAULT = 0;
        /** The most significant bit index of this field. */
        public static final int FIELD_MSB_INDEX = Byte.SIZE - 5;
        /** The size of this field in bits. */
        public static final int FIELD_LENGTH_BITS = 2;
    }

    public static final class DisableSharing
    {
        /** The default value of this field. */
        public static final boolean DEFAULT = false;
        /** The most significant bit index of this field. */
        public static final int FIELD_MSB_INDEX = Byte.SIZE - 3 - Level.FIELD_LENGTH_BITS;
    }

    /**
     * 8 - 5 - 2 = 1.
     */
    public static final class Analog
    {
        /** The default value of this field. */
        public static final boolean DEFAULT = true;
        /** The most significant bit index of this field. */
        public static final int FIELD_MSB_INDEX = Byte.SIZE - 5 - Level.FIELD_LENGTH_BITS;
    }

    /**
     * 8 - 6 - 2 = 0, the lowest bit of the capabilities byte.
     */
    public static final class InUse
    {
        /** The default value of this field. */
        public static final boolean DEFAULT = true;
        /** The most significant bit index of this field. */
        public static final int FIELD_MSB_INDEX = Byte.SIZE - 6 - Level.FIELD_LENGTH_BITS;
    }

    public static final class Btaddr
    {
        /**
         * 29 + 256 / 8 = 61: the six-byte address follows the 32-byte friendly name.
         */
        public static final int PAYLOAD_OFFSET_BYTES = FriendlyName.PAYLOAD_OFFSET_BYTES + FriendlyName.FIELD_LENGTH_BITS / 8;
        public static final int FIELD_LENGTH_BITS = 4 * Byte.SIZE + Short.SIZE;

        /**
         * The process-wide default address, null until it is set or first read.
         */
        private static EUI eui;

        /**
         * Null stores a new random address rather than clearing the default, so once this has been
         * called the default is never unset again.
         */
        public static synchronized void setDefaultBtaddr(EUI eui)
        {
            if (eui != null)
                Btaddr.eui = (EUI) eui.clone();
            else
                Btaddr.eui = EUI.random();
        }

        /**
         * Hands out a clone, never the shared instance. The first call with no earlier set picks a
         * random address, which then stays fixed for the process.
         */
        public static synchronized EUI getDefaultBtaddr()
        {
            if (eui == null)
                eui = EUI.random();

            return (EUI) eui.clone();
        }
    }

    public static final class WiFiMACAddr
    {
        /**
         * 61 + 6 = 67: six bytes directly after the Bluetooth address.
         */
        public static final int PAYLOAD_OFFSET_BYTES = Btaddr.PAYLOAD_OFFSET_BYTES + Btaddr.FIELD_LENGTH_BITS / 8;
        public static final int FIELD_LENGTH_BITS = 4 * Byte.SIZE + Short.SIZE;

        private static EUI eui;

        /**
         * Lazily takes the hardware address of the interface chosen by getDefaultNetworkInterface
         * and caches it, so later interface changes are not seen. A random address is used instead
         * when no interface is chosen, when the override has no interface (the loopback case), or
         * when building the EUI throws.
         */
        public static synchronized EUI getDefaultWiFiMACAddr()
        {
            if (eui == null)
            {
                Tuple<NetworkInterface, Inet4Address> pair = getDefaultNetworkInterface();
                if (pair != null && pair.first != null)
                {
                    NetworkInterface networkInterface = getDefaultNetworkInterface().first;
                    try { eui = networkInterface != null ? new EUI(networkInterface.getHardwareAddress()) : null; }
                    catch (Exception ex) { eui = null; }
                }
            }

            if (eui == null)
                eui = EUI.random();

            return (EUI) eui.clone();
        }

        /**
         * Null picks a new random address; any other value is stored as a clone.
         */
        public static synchronized void setDefaultWiFiMACAddr(EUI eui) { WiFiMACAddr.eui = eui != null ? (EUI) eui.clone() : EUI.random(); }
    }

    public static final class PortNumber
    {
        /**
         * 67 + 6 = 73: a two-byte port.
         */
        public static final int PAYLOAD_OFFSET_BYTES = WiFiMACAddr.PAYLOAD_OFFSET_BYTES + WiFiMACAddr.FIELD_LENGTH_BITS / 8;
        public static final int FIELD_LENGTH_BITS = Short.SIZE;
    }

    public static final class IPAddrV4
    {
        /**
         * 73 + 2 = 75: four address bytes.
         */
        public static final int PAYLOAD_OFFSET_BYTES = PortNumber.PAYLOAD_OFFSET_BYTES + PortNumber.FIELD_LENGTH_BITS / 8;
        public static final int FIELD_LENGTH_BITS = 4 * Byte.SIZE;

        /**
         * The result is not cached: each call re-runs interface selection unless an override is
         * set.
         */
        public static Inet4Address getDefaultIPAddrV4()
        {
            Tuple<NetworkInterface, Inet4Address> pair = getDefaultNetworkInterface();
            return pair != null ? pair.second : null;
        }

        /**
         * Classes of IPv4 address used to rank candidate interfaces. Each scope is a subnet of
         * size leading bits with a weight, and isMoBetta prefers the higher weight.
         */
        public static class Scope
        {
            public static final Scope MULTICAST = new Scope(-1, "MULTICAST", 0xE0000000L, 28);
            public static final Scope LOCALHOST = new Scope(1, "LOCALHOST", 0x7F000001L, 32);
            public static final Scope LINK_LOCAL = new Scope(2, "LINK_LOCAL", 0xA9FE0000L, 16);
            public static final Scope PRIVATE_C = new Scope(3, "PRIVATE_C",0xC0A80000L, 16);
            public static final Scope PRIVATE_B = new Scope(4, "PRIVATE_B",0xAC100000L, 12);
            public static final Scope PRIVATE_A = new Scope(5, "PRIVATE_A", 0x0A000000L, 8);
            public static final Scope PUBLIC = new Scope(6, "PUBLIC", 0x00000000L, 0);

            /**
             * Order matters. getAddressScope returns the first match, and PUBLIC, whose mask is
             * zero, matches every value, so it must stay last.
             */
            public static final Scope[] SCOPES = new Scope[] {
                Scope.MULTICAST,
                Scope.LOCALHOST,
                Scope.LINK_LOCAL,
                Scope.PRIVATE_C,
                Scope.PRIVATE_B,
                Scope.PRIVATE_A,
                Scope.PUBLIC
            };
    
            /**
             * Worked masks: size 12 gives (0xFFFFFFFF << 20) & 0xFFFFFFFF = 0xFFF00000. Size 0
             * shifts all 32 ones out of the low word and gives mask 0, which is why PUBLIC
             * contains everything. Size 32 gives 0xFFFFFFFF, an exact match.
             */
            public Scope(int weight, String name, long subnet, int size)
            {
                this.weight = weight;
                this.name = name;
                this.subnet = subnet;
                this.size = size;
                this.mask = (0xFFFFFFFFL << (32 - size)) & 0xFFFFFFFFL;
            }
    
            public final int weight;
            public final String name;
            public final long subnet;
            public final long mask;
            public final int size;
    
            /**
             * True when the value's top size bits equal the subnet, so LOCALHOST with size 32
             * matches only its one address.
             */
            public boolean contains(long value)
            {
                return this.subnet == (value & this.mask);
            }
    
            /**
             * Returns null for a null address and for one whose four bytes read as zero; every
             * other address gets a scope, PUBLIC at worst.
             */
            public static final Scope getAddressScope(Inet4Address address)
            {
                if (address == null)
                    return null;
    
                byte[] addressBytes = address.getAddress();
                long value = getBytes64(addressBytes, 0, 4);
    
                if (value != 0)
                    for (Scope scope : SCOPES)
                        if (scope.contains(value))
                            return scope;
    
                return null;
            }
        }
    }

    public static final class IPAddrV6
    {
        /**
         * 75 + 4 = 79; 16 bytes here close the response at 95.
         */
        public static final int PAYLOAD_OFFSET_BYTES = IPAddrV4.PAYLOAD_OFFSET_BYTES + IPAddrV4.FIELD_LENGTH_BITS / 8;
        public static final int FIELD_LENGTH_BITS = 16 * Byte.SIZE;
    }

    public static final class FriendlyName
    {
        /**
         * 28 + 1 = 29: 32 bytes of UTF-8 right after the capabilities byte.
         */
        public static final int PAYLOAD_OFFSET_BYTES = Capabilities.PAYLOAD_OFFSET_BYTES + Capabilities.FIELD_LENGTH_BITS / 8;
        public static final int FIELD_LENGTH_BITS = 32 * Byte.SIZE;
    }

    /**
     * When non-null, getDefaultNetworkInterface returns this pair as it is instead of scanning.
     */
    private static Tuple<NetworkInterface, Inet4Address> overriddenNetworkInterface;
    /**
     * Pins the interface whose IPv4 address equals value. A loopback address is stored with a null
     * interface, because loopback interfaces are filtered out of the scan below. Null, or an
     * address that no eligible interface owns, returns null and leaves any earlier override in
     * place. An I/O failure while enumerating is printed and also returns null.
     */
    public static synchronized Tuple<NetworkInterface, Inet4Address> setDefaultNetworkInterface(Inet4Address value)
    {
        try
        {
            if (value != null && value.isLoopbackAddress())
            {
                DeviceInformation.overriddenNetworkInterface = new Tuple<>(null, value);
                return DeviceInformation.overriddenNetworkInterface;
            }

            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements())
            {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                // The same eligibility filter as getDefaultNetworkInterface: the interface must be
                // up and multicast-capable, and neither virtual nor loopback.
                if (networkInterface.isUp() && networkInterface.supportsMulticast() && !networkInterface.isVirtual() && !networkInterface.isLoopback())
                {
                    Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                    while (addresses.hasMoreElements())
                    {
                        InetAddress address = addresses.nextElement();

                        if (address instanceof Inet4Address && ((Inet4Address)address).equals(value))
                        {
                            DeviceInformation.overriddenNetworkInterface = new Tuple<>(networkInterface, (Inet4Address)address);
                            return DeviceInformation.overriddenNetworkInterface;
                        }
                    }
                }
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    // The candidate wins when there is no lead yet or when its address scope outweighs the lead's
    private static boolean isMoBetta(NetworkInterface leadNetworkInterface, Inet4Address leadAddress, NetworkInterface candidateNetworkInterface, Inet4Address candidateAddress)
    {
        if (leadNetworkInterface == null || leadAddress == null)
            return true;

        IPAddrV4.Scope leadAddressScope = IPAddrV4.Scope.getAddressScope(leadAddress);

        IPAddrV4.Scope candidateAddressScope = IPAddrV4.Scope.getAddressScope(candidateAddress);

        // A lead without a scope loses to any scoped candidate, and an unscoped candidate never
        // wins, so both scopes are non-null by the final comparison.
        if (leadAddressScope == null && candidateAddressScope != null)
            return true;

        if (candidateAddressScope == null)
            return false;

        // The comparison is strictly greater, so on equal weight the earlier address stays. For
        // example, of two PRIVATE_C addresses (weight 3), the first one enumerated is kept.
        return candidateAddressScope.weight > leadAddressScope.weight;
    }

    /**
     * With no override, scans every eligible interface and keeps the IPv4 address whose scope
     * weighs most, picked through isMoBetta. For example, a PUBLIC address (6) beats a PRIVATE_A
     * one (5), which beats LINK_LOCAL (2). Nothing is cached. The method returns null when no
     * eligible interface has an IPv4 address or when enumeration fails.
     */
    public static synchronized Tuple<NetworkInterface, Inet4Address> getDefaultNetworkInterface()
    {
        if (overriddenNetworkInterface != null)
            return overriddenNetworkInterface;

        try
        {
            NetworkInterface networkInterface = null;
            Inet4Address address = null;

            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements())
            {
                NetworkInterface candidateNetworkInterface = networkInterfaces.nextElement();
                if (!candidateNetworkInterface.isUp())
                    continue;

                else if (!candidateNetworkInterface.supportsMulticast())
                    continue;

                else if (candidateNetworkInterface.isVirtual())
                    continue;

                else if (candidateNetworkInterface.isLoopback())
                    continue;

                Enumeration<InetAddress> addresses = candidateNetworkInterface.getInetAddresses();
                while (addresses.hasMoreElements())
                {
                    InetAddress candidateAddress = addresses.nextElement();

                    // IPv6 addresses are skipped; only IPv4 candidates are ranked.
                    if (candidateAddress instanceof Inet4Address)
                    {
                        if (isMoBetta(networkInterface, address, candidateNetworkInterface, (Inet4Address)candidateAddress))
                        {
                            address = (Inet4Address)candidateAddress;
                            networkInterface = candidateNetworkInterface;
                        }
                    }
                }
            }
            if (networkInterface != null && address != null)
                return new Tuple<>(networkInterface, address);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the build time in milliseconds since the epoch, parsed from the package's
     * implementation version in ISO 8601 without milliseconds. It falls back to the current time
     * when the package or version is missing or the version fails to parse, so results then differ
     * from call to call.
     */
    public static long getPackageImplementationVersion()
    {
        long result = System.currentTimeMillis();

        // Package.getPackage only finds a package already defined through the caller's class
        // loader, so null here is an expected case.
        Package package_ = Package.getPackage("com.fendevio");
        if (package_ != null)
        {
            String versionIso8601 = package_.getImplementationVersion();

            if (!isNullOrWhiteSpace(versionIso8601))
            {
                Date build = null;
                
                // An unparseable version falls back to the current time
                try { build = Dates.Formats.ISO8601_NO_MILLISECONDS.parse(versionIso8601); }
                catch (Exception ex) {}

                if (build != null)
                    result = build.getTime();
            }
        }

        return result;
    }

    /**
     * Parses the specification version and keeps its low 32 bits. The cast turns values with bit
     * 31 set negative, and the method returns 0 when the package or version is absent.
     */
    public static int getPackageSpecificationVersion()
    {
        Package package_ = Package.getPackage("com.fendevio");
        if (package_ != null)
        {
            String versionIso8601 = package_.getSpecificationVersion();

            if (!isNullOrWhiteSpace(versionIso8601))
                return (int)(VersionNumbers.parse(versionIso8601) & 0x00000000FFFFFFFFL);
        }

        return 0;
    }

    /**
     * Each capability accessor below reads or rewrites the single byte at payloadIndex() + 28 and
     * works only on a response.
     */
    public boolean requireSecurityExchange()
    {
        assertResponseDelivery();
        return testFlag(I8(buffer[payloadIndex() + Capabilities.PAYLOAD_OFFSET_BYTES + 0]), RequiresSecurityExchange.FIELD_MSB_INDEX);
    }
    /**
     * A read-modify-write: I8 widens the byte, setFlag changes one bit, and U8 narrows it back, so
     * the other flags and Level keep their state.
     */
    public DeviceInformation setRequireSecurityExchange(boolean value)
    {
        assertResponseDelivery();
        buffer[payloadIndex() + Capabilities.PAYLOAD_OFFSET_BYTES + 0] = U8(setFlag(I8(buffer[payloadIndex() + Capabilities.PAYLOAD_OFFSET_BYTES + 0]), value, RequiresSecurityExchange.FIELD_MSB_INDEX));
        return this;
    }

    public boolean requireEncryption()
    {
        assertResponseDelivery();
        return testFlag(I8(buffer[payloadIndex() + Capabilities.PAYLOAD_OFFSET_BYTES + 0]), RequiresEncryption.FIELD_MSB_INDEX);
    }
    public DeviceInformation setRequireEncryption(boolean value)
    {
        assertResponseDelivery();
        buffer[payloadIndex() + Capabilities.PAYLOAD_OFFSET_BYTES + 0] = U8(setFlag(I8(buffer[payloadIndex() + Capabilities.PAYLOAD_OFFSET_BYTES + 0]), value, RequiresEncryption.FIELD_MSB_INDEX));
        return this;
    }

    public boolean requireConnectionPasskey()
    {
        assertResponseDelivery();
        return testFlag(I8(buffer[payloadIndex() + Capabilities.PAYLOAD_OFFSET_BYTES + 0]), RequiresConnectionPasskey.FIELD_MSB_INDEX);
    }
    public DeviceInformation setRequireConnectionPasskey(boolean value)
    {
        assertResponseDelivery();
        buffer[payloadIndex() + Capabilities.PAYLOAD_OFFSET_BYTES + 0] = U8(setFlag(I8(buffer[payloadIndex() + Capabilities.PAYLOAD_OFFSET_BYTES + 0]), value, RequiresConnectionPasskey.FIELD_MSB_INDEX));
        return this;
    }

    public boolean requireConfigurationPasskey()
    {
        assertResponseDelivery();
        return testFlag(I8(buffer[payloadIndex() + Capabilities.PAYLOAD_OFFSET_BYTES + 0]), RequiresConfigurationPasskey.FIELD_MSB_INDEX);
    }
    public DeviceInformation setRequireConfigurationPasskey(boolean value)
    {
        assertResponseDelivery();
        buffer[payloadIndex() + Capabilities.PAYLOAD_OFFSET_BYTES + 0] = U8(setFlag(I8(buffer[payloadIndex() + Capabilities.PAYLOAD_OFFSET_BYTES + 0]), value, RequiresConfigurationPasskey.FIELD_MSB_INDEX));
        return this;
    }

    public boolean disableSharing()
    {
        assertResponseDelivery();
        return testFlag(I8(buffer[payloadIndex() + Capabilities.PAYLOAD_OFFSET_BYTES + 0]), DisableSharing.FIELD_MSB_INDEX);
    }
    public DeviceInformation setDisableSharing(boolean value)
    {
        assertResponseDelivery();
        buffer[payloadIndex() + Capabilities.PAYLOAD_OFFSET_BYTES + 0] = U8(setFlag(I8(buffer[payloadIndex() + Capabilities.PAYLOAD_OFFSET_BYTES + 0]), value, DisableSharing.FIELD_MSB_INDEX));
        return this;
    }

    public boolean analog()
    {
        assertResponseDelivery();
        return testFlag(I8(buffer[payloadIndex() + Capabilities.PAYLOAD_OFFSET_BYTES + 0]), Analog.FIELD_MSB_INDEX);
    }
    public DeviceInformation setAnalog(boolean value)
    {
        assertResponseDelivery();
        buffer[payloadIndex() + Capabilities.PAYLOAD_OFFSET_BYTES + 0] = U8(setFlag(I8(buffer[payloadIndex() + Capabilities.PAYLOAD_OFFSET_BYTES + 0]), value, Analog.FIELD_MSB_INDEX));
        return this;
    }

    public boolean inuse()
    {
        assertResponseDelivery();
        return testFlag(I8(buffer[payloadIndex() + Capabilities.PAYLOAD_OFFSET_BYTES + 0]), InUse.FIELD_MSB_INDEX);
    }
    public DeviceInformation setInUse(boolean value)
    {
        assertResponseDelivery();
        buffer[payloadIndex() + Capabilities.PAYLOAD_OFFSET_BYTES + 0] = U8(setFlag(I8(buffer[payloadIndex() + Capabilities.PAYLOAD_OFFSET_BYTES + 0]), value, InUse.FIELD_MSB_INDEX));
        return this;
    }

    /**
     * Returns the two-bit Level field read through getBits.
     */
    public int level()
    {
        assertResponseDelivery();
        return getBits(I8(buffer[payloadIndex() + Capabilities.PAYLOAD_OFFSET_BYTES + 0]), Level.FIELD_MSB_INDEX, Level.FIELD_LENGTH_BITS);
    }
    /**
     * setBits replaces only Level's two bits, leaving the rest of the capabilities byte as it was.
     */
    public DeviceInformation setLevel(int value)
    {
        assertResponseDelivery();
        buffer[payloadIndex() + Capabilities.PAYLOAD_OFFSET_BYTES + 0] = U8(setBits(I8(buffer[payloadIndex() + Capabilities.PAYLOAD_OFFSET_BYTES + 0]), value, Level.FIELD_MSB_INDEX, Level.FIELD_LENGTH_BITS));
        return this;
    }

    /**
     * Sorts a single pairing URL by protocol: 0 fills the discovery slot, 1 fills the
     * direct-connection slot, and any other protocol is ignored. Whichever slot is still empty is
     * taken from PairingUrl's defaults before the three-argument overload builds the message.
     */
    public static DeviceInformation getDefaultDeviceInformation(final PairingUrl pairingUrl0, KappBoardModelInfo modelInfo)
    {
        PairingUrl discoveryPairingUrl = null;
        PairingUrl directConnectionPairingUrl = null;

        if (pairingUrl0 != null)
        {
            // protocol 0: discovery, protocol 1: direct connection
            if (pairingUrl0.protocol == 0)
                discoveryPairingUrl = pairingUrl0;
            else if (pairingUrl0.protocol == 1)
                directConnectionPairingUrl = pairingUrl0;
        }

        if (discoveryPairingUrl == null)
            discoveryPairingUrl = PairingUrl.getDefaultDiscoveryPairingUrl();
        if (directConnectionPairingUrl == null)
            directConnectionPairingUrl = PairingUrl.getDefaultDirectConnectionPairingUrl(0);

        return getDefaultDeviceInformation(discoveryPairingUrl, directConnectionPairingUrl, modelInfo);
    }

    /**
     * Builds a response (delivery 2) whose constructor has already applied the capability
     * defaults. It throws IllegalArgumentException when a URL has the wrong protocol or the
     * discovery URL has no valid EUI. Either URL may be null, and then its fields are not written.
     */
    public static DeviceInformation getDefaultDeviceInformation(final PairingUrl discoveryPairingUrl, final PairingUrl directConnectionPairingUrl, KappBoardModelInfo modelInfo)
    {
        DeviceInformation deviceInformation = new DeviceInformation(MessageType.DEVICE_INFORMATION, 2);

        if (discoveryPairingUrl != null)
        {
            if (discoveryPairingUrl.protocol != 0)
                throw new IllegalArgumentException(String.format(Locale.ROOT, "Argument discoveryPairingUrl = %s is not a valid discovery pairing URL", discoveryPairingUrl.toString()));

            EUI eui = discoveryPairingUrl.eui();
            if (eui == null || !eui.isValid())
                throw new IllegalArgumentException(String.format(Locale.ROOT, "Argument discoveryPairingUrl = %s with decoded identifier 0x%x is not a valid discovery pairing URL", discoveryPairingUrl.toString(), discoveryPairingUrl.longValue()));

            // Only a globally administered EUI is published as the Bluetooth address. A locally
            // administered one leaves the field as the new message holds it.
            if (!eui.isLocallyAdministered())
                deviceInformation.setBtaddr(eui);
        }

        if (directConnectionPairingUrl != null)
        {
            if (directConnectionPairingUrl.protocol != 1)
                throw new IllegalArgumentException(String.format(Locale.ROOT, "Argument directConnectionPairingUrl = %s is not a valid direct-connection pairing URL", directConnectionPairingUrl.toString()));

            // A direct connection publishes the port, the IPv4 address and the process-wide
            // default Wi-Fi MAC, which may be random.
            deviceInformation.setPortNumber(directConnectionPairingUrl.port);
            deviceInformation.setIpaddrv4(directConnectionPairingUrl.getInetAddress());
            deviceInformation.setWifimacaddr(WiFiMACAddr.getDefaultWiFiMACAddr());
        }

        // The serial number and friendly name come from the default Bluetooth address, not from
        // the discovery URL's EUI.
        long btaddr = Btaddr.getDefaultBtaddr().toLong();
        deviceInformation.setSerialNumber(SerialNumber.createDefault(btaddr, modelInfo));

        // When the default address is locally administered, it is kept out of the name. The name
        // is then the model name plus user@host, with "anonymous" and "localhost" standing in for
        // blank values.
        if (EUI.isLocallyAdministered(btaddr))
        {
            String hostName = null;
            String userName = System.getProperty("user.name");

            try { hostName = InetAddress.getLocalHost().getHostName(); }
            catch (Exception ex) { }

            if (isNullOrWhiteSpace(userName))
                userName = "anonymous";

            if (isNullOrWhiteSpace(hostName))
                hostName = "localhost";

            deviceInformation.setFriendlyName(modelInfo.name + " " + userName + "@" + hostName);
        }
        else
            deviceInformation.setFriendlyName(modelInfo.name + " " + Identifiers.format(btaddr));

        // The remaining fields come from the model description and the process-wide default
        // firmware version.
        deviceInformation.setMakeModel(modelInfo.makeModelPartNumber);
        deviceInformation.setFirmwareVersion(FirmwareVersion.getDefaultFirmwareVersion());

        deviceInformation.setPhysicalWidth(modelInfo.physicalWidth);
        deviceInformation.setPhysicalHeight(modelInfo.physicalHeight);

        deviceInformation.setRequireSecurityExchange(RequiresSecurityExchange.DEFAULT);
        deviceInformation.setRequireEncryption(RequiresEncryption.DEFAULT);
        deviceInformation.setRequireConnectionPasskey(RequiresConnectionPasskey.DEFAULT);
        deviceInformation.setRequireConfigurationPasskey(RequiresConfigurationPasskey.DEFAULT);

        // Set Capabilities params
        deviceInformation.setLevel(modelInfo.level);
        // InUse keeps the constructor's default, and DisableSharing is not written here.
        deviceInformation.setAnalog(modelInfo.analog);

        return deviceInformation;
    }

    /**
     * Wraps received bytes with no defaults applied, so every field reflects the input.
     */
    public DeviceInformation(byte[] buffer, int offset, int length)
    {
        super(buffer, offset, length);
    }

    /**
     * Capability defaults are applied only when messageDelivery is 2.
     */
    public DeviceInformation(int messageDelivery)
    {
        super(MessageType.DEVICE_INFORMATION, messageDelivery);
        this.setCapabilitiesToDefaults();
    }

    private void setCapabilitiesToDefaults()
    {
        // Capabilities only exist on responses
        if (this.delivery() == 2)
        {
            this.setRequireSecurityExchange(RequiresSecurityExchange.DEFAULT);
            this.setRequireEncryption(RequiresEncryption.DEFAULT);
            this.setRequireConnectionPasskey(RequiresConnectionPasskey.DEFAULT);
            this.setRequireConfigurationPasskey(RequiresConfigurationPasskey.DEFAULT);

            // These literals equal Level.DEFAULT, Analog.DEFAULT and InUse.DEFAULT. DisableSharing
            // is left untouched.
            this.setLevel(0);
            this.setAnalog(true);
            this.setInUse(true);
        }
    }

    public DeviceInformation(int messageType, int messageDelivery)
    {
        super(messageType, messageDelivery);
        this.setCapabilitiesToDefaults();
    }

    public DeviceInformation(MessageType messageType, int messageDelivery)
    {
        super(messageType, messageDelivery);
        this.setCapabilitiesToDefaults();
    }

    /**
     * Delivery 2 is the response form. Every response accessor calls this first, so touching a
     * response field on a request throws.
     */
    private void assertResponseDelivery() { if (this.delivery() != 2) throw new IllegalStateException(String.format("The selected field of messageType=DEVICE_INFORMATION is only accessible when messageDelivery=RESPONSE")); }

    /**
     * Delivery 1 is the request form and guards only the requestEui pair.
     */
    private void assertRequestDelivery() { if (this.delivery() != 1) throw new IllegalStateException(String.format("The selected field of messageType=DEVICE_INFORMATION is only accessible when messageDelivery=REQUEST")); }

    /**
     * Two bytes at offset 73. The pairing-URL methods treat 0 as having no port.
     */
    public int portNumber() 				                 { assertResponseDelivery(); return getBytes(buffer, payloadIndex() + PortNumber.PAYLOAD_OFFSET_BYTES, PortNumber.FIELD_LENGTH_BITS / Byte.SIZE); }
    /**
     * An EUI that isn't valid reads back as null.
     */
    public EUI btaddr()        		                         { assertResponseDelivery(); EUI result = new EUI(buffer, payloadIndex() + Btaddr.PAYLOAD_OFFSET_BYTES, Btaddr.FIELD_LENGTH_BITS / Byte.SIZE); return result != null && result.isValid() ? result : null; }
    public int firmwareVersion() 		                     { assertResponseDelivery(); return getBytes(buffer, payloadIndex() + FirmwareVersion.PAYLOAD_OFFSET_BYTES, FirmwareVersion.FIELD_LENGTH_BITS / Byte.SIZE); }
    public String friendlyName() 		                     { assertResponseDelivery(); return UTF8.decode(buffer, payloadIndex() + FriendlyName.PAYLOAD_OFFSET_BYTES, FriendlyName.FIELD_LENGTH_BITS / Byte.SIZE); }
    /**
     * Four zero bytes mean no address and give null; a conversion failure is swallowed and also
     * gives null.
     */
    public java.net.Inet4Address ipaddrv4()	                 { assertResponseDelivery(); if (!testBytesAreZero(buffer, payloadIndex() + IPAddrV4.PAYLOAD_OFFSET_BYTES, IPAddrV4.FIELD_LENGTH_BITS / 8)) try { return (Inet4Address)InetAddress.getByAddress(Arrays.copyOfRange(buffer, payloadIndex() + IPAddrV4.PAYLOAD_OFFSET_BYTES, payloadIndex() + IPAddrV4.PAYLOAD_OFFSET_BYTES + IPAddrV4.FIELD_LENGTH_BITS / 8)); } catch (Exception ex) {}; return null; }
    /**
     * If the 16 bytes hold an IPv4-mapped address, InetAddress.getByAddress returns an
     * Inet4Address, the cast fails, and the method returns null.
     */
    public java.net.Inet6Address ipaddrv6()	                 { assertResponseDelivery(); if (!testBytesAreZero(buffer, payloadIndex() + IPAddrV6.PAYLOAD_OFFSET_BYTES, IPAddrV6.FIELD_LENGTH_BITS / 8)) try { return (Inet6Address)InetAddress.getByAddress(Arrays.copyOfRange(buffer, payloadIndex() + IPAddrV6.PAYLOAD_OFFSET_BYTES, payloadIndex() + IPAddrV6.PAYLOAD_OFFSET_BYTES + IPAddrV6.FIELD_LENGTH_BITS / 8)); } catch (Exception ex) {}; return null; }
    /**
     * The four-byte part number comes back in a long; callers mask it with 0xFFFFFFFF before using
     * it as a 32-bit value.
     */
    public long makeModel()                                  { assertResponseDelivery(); return getBytes64(buffer, payloadIndex() + SystemPartNumber.PAYLOAD_OFFSET_BYTES, SystemPartNumber.FIELD_LENGTH_BITS / Byte.SIZE); }

    public int physicalHeight()      		                 { assertResponseDelivery(); return getBytes(buffer, payloadIndex() + PhysicalHeight.PAYLOAD_OFFSET_BYTES, PhysicalHeight.FIELD_LENGTH_BITS / Byte.SIZE); } 
    public int physicalWidth()      	                     { assertResponseDelivery(); return getBytes(buffer, payloadIndex() + PhysicalWidth.PAYLOAD_OFFSET_BYTES, PhysicalWidth.FIELD_LENGTH_BITS / Byte.SIZE); }
    /**
     * Reads the six request bytes as a long and returns null unless the resulting EUI is valid.
     */
    public com.fendevio.core.EUI requestEui()               { assertRequestDelivery(); EUI result = new EUI(getBytes64(buffer, payloadIndex() + RequestEui.PAYLOAD_OFFSET_BYTES, RequestEui.FIELD_LENGTH_BITS / Byte.SIZE)); return result != null && result.isValid() ? result : null; }
    public String serialNumber()                             { assertResponseDelivery(); return UTF8.decode(buffer, payloadIndex() + SerialNumber.PAYLOAD_OFFSET_BYTES, SerialNumber.FIELD_LENGTH_BYTES); }

    public DeviceInformation setPortNumber(int value) { assertResponseDelivery(); setBytes(value, buffer, payloadIndex() + PortNumber.PAYLOAD_OFFSET_BYTES, PortNumber.FIELD_LENGTH_BITS / Byte.SIZE); return this; }
    /**
     * Null or invalid input zeros the six bytes rather than keeping the old address.
     */
    public DeviceInformation setBtaddr(EUI value) { assertResponseDelivery(); if (value != null && value.isValid()) copyBytes(buffer, payloadIndex() + Btaddr.PAYLOAD_OFFSET_BYTES, value.bytes, 0, Btaddr.FIELD_LENGTH_BITS / Byte.SIZE); else setBytesToZero(buffer, payloadIndex() + Btaddr.PAYLOAD_OFFSET_BYTES, Btaddr.FIELD_LENGTH_BITS / Byte.SIZE); return this; }
    public DeviceInformation setFirmwareVersion(int value) { assertResponseDelivery(); setBytes(value, buffer, payloadIndex() + FirmwareVersion.PAYLOAD_OFFSET_BYTES, FirmwareVersion.FIELD_LENGTH_BITS / Byte.SIZE); return this; }
    /**
     * Encodes straight into the message buffer, so UTF8.encode decides how longer text is cut and
     * what happens to leftover bytes.
     */
    public DeviceInformation setFriendlyName(String value) { assertResponseDelivery(); UTF8.encode(value, buffer, payloadIndex() + FriendlyName.PAYLOAD_OFFSET_BYTES, FriendlyName.FIELD_LENGTH_BITS / Byte.SIZE); return this; }
    /**
     * Null zeros the four bytes, which ipaddrv4() then reads back as null.
     */
    public DeviceInformation setIpaddrv4(java.net.Inet4Address value) { assertResponseDelivery(); if (value != null) copyBytes(buffer, payloadIndex() + IPAddrV4.PAYLOAD_OFFSET_BYTES, value.getAddress(), 0, IPAddrV4.FIELD_LENGTH_BITS / Byte.SIZE); else setBytesToZero(buffer, payloadIndex() + IPAddrV4.PAYLOAD_OFFSET_BYTES, IPAddrV4.FIELD_LENGTH_BITS / Byte.SIZE); return this; }
    /**
     * Null zeros the 16 bytes, which ipaddrv6() then reads back as null.
     */
    public DeviceInformation setIpaddrv6(java.net.Inet6Address value) { assertResponseDelivery(); if (value != null) copyBytes(buffer, payloadIndex() + IPAddrV6.PAYLOAD_OFFSET_BYTES, value.getAddress(), 0, IPAddrV6.FIELD_LENGTH_BITS / Byte.SIZE); else setBytesToZero(buffer, payloadIndex() + IPAddrV6.PAYLOAD_OFFSET_BYTES, IPAddrV6.FIELD_LENGTH_BITS / Byte.SIZE); return this; }
    public DeviceInformation setMakeModel(long value) { assertResponseDelivery(); setBytes64(value, buffer, payloadIndex() + SystemPartNumber.PAYLOAD_OFFSET_BYTES, SystemPartNumber.FIELD_LENGTH_BITS / Byte.SIZE); return this; }

    public DeviceInformation setPhysicalHeight(int value) { assertResponseDelivery(); setBytes(value, buffer, payloadIndex() + PhysicalHeight.PAYLOAD_OFFSET_BYTES, PhysicalHeight.FIELD_LENGTH_BITS / Byte.SIZE); return this; }
    public DeviceInformation setPhysicalWidth(int value) { assertResponseDelivery(); setBytes(value, buffer, payloadIndex() + PhysicalWidth.PAYLOAD_OFFSET_BYTES, PhysicalWidth.FIELD_LENGTH_BITS / Byte.SIZE); return this; }
    /**
     * A null or invalid EUI writes 0 across the six bytes.
     */
    public DeviceInformation setRequestEui(com.fendevio.core.EUI value) { assertRequestDelivery(); if (value != null && value.isValid()) setBytes64(value.toLong(), buffer, payloadIndex() + RequestEui.PAYLOAD_OFFSET_BYTES, RequestEui.FIELD_LENGTH_BITS / Byte.SIZE); else setBytes64(0, buffer, payloadIndex() + RequestEui.PAYLOAD_OFFSET_BYTES, RequestEui.FIELD_LENGTH_BITS / Byte.SIZE); return this; }
    /**
     * Encoding into a fresh array, which Java zero-fills, and then copying all 16 bytes clears any
     * tail left by a longer previous serial.
     */
    public DeviceInformation setSerialNumber(String value) { assertResponseDelivery(); byte[] buf = new byte[SerialNumber.FIELD_LENGTH_BYTES]; UTF8.encode(value, buf, 0, buf.length); copyBytes(buffer, payloadIndex() + SerialNumber.PAYLOAD_OFFSET_BYTES, buf, 0, buf.length); return this; }
    /**
     * Follows the same null and invalid rule as setBtaddr.
     */
    public DeviceInformation setWifimacaddr(EUI value) { assertResponseDelivery(); if (value != null && value.isValid()) copyBytes(buffer, payloadIndex() + WiFiMACAddr.PAYLOAD_OFFSET_BYTES, value.bytes, 0, WiFiMACAddr.FIELD_LENGTH_BITS / Byte.SIZE); else setBytesToZero(buffer, payloadIndex() + WiFiMACAddr.PAYLOAD_OFFSET_BYTES, WiFiMACAddr.FIELD_LENGTH_BITS / Byte.SIZE); return this; }

    public com.fendevio.core.EUI wifimacaddr()              { assertResponseDelivery(); EUI result = new EUI(buffer, payloadIndex() + WiFiMACAddr.PAYLOAD_OFFSET_BYTES, WiFiMACAddr.FIELD_LENGTH_BITS / Byte.SIZE); return result != null && result.isValid() ? result : null; }

    /**
     * Builds an EUI-based URL from the Bluetooth address, or from the Wi-Fi MAC when there is
     * none. Without either, it falls back to the direct-connection URL when an IPv4 address and a
     * non-zero port are stored, and otherwise returns null. extra travels with the result.
     */
    public PairingUrl getDiscoverablePairingUrl()
    {
        EUI eui = this.btaddr();

        if (eui == null)
            eui = this.wifimacaddr();

        if (eui != null && eui.isValid())
        {
            PairingUrl result = new PairingUrl(eui);
            result.extra = this.extra;
            return  result;
        }

        if (this.ipaddrv4() != null && this.portNumber() != 0)
            return this.getDirectConnectionPairingUrl();

        return null;
    }

    /**
     * Builds a protocol-1 URL from the stored IPv4 address and port, or returns null when the
     * address is missing or the port is 0.
     */
    public PairingUrl getDirectConnectionPairingUrl()
    {
        Inet4Address address = this.ipaddrv4();
        int port = this.portNumber();

        if (address != null && port != 0)
        {
            PairingUrl result = new PairingUrl(address, port, 1);
            result.extra = this.extra;
            return result;
        }

        return null;
    }

    @Override
    protected JSONObject toJSON(JSONObject result, JsonSchema jsonSchema)
    {
        // Only WIRELESS_PROTOCOL_L0 is supported; any other schema returns null and writes
        // nothing. Requests emit only a valid requestEui, and responses emit every field, some
        // only under conditions.
        if (jsonSchema == JsonSchema.WIRELESS_PROTOCOL_L0)
        {
            if (this.delivery() == 1)
            {
                EUI requestEui = this.requestEui();

                if (requestEui != null && requestEui.isValid())
                    result.put("requestEui", requestEui.toString());
            }
            else if (this.delivery() == 2)
            {
                result.put("serialNumber", this.serialNumber());

                KappBoardModelInfo modelInfo = this.modelInfo(null);
                // modelInfo(null) yields an exact match, a nearest match or null. An exact match
                // prints its name, a near match prints a "similar to" text with that model's part
                // number, and null prints "Unknown ".
                String modelName = modelInfo != null ? modelInfo.matchesPartNumber(this.makeModel()) ? modelInfo.name : String.format(Locale.ROOT, "Unknown model similar to %s (P/N: %d)", modelInfo.name, modelInfo.makeModelPartNumber) : "Unknown ";
                result.put("makeModel", this.makeModel(), String.format(Locale.ROOT, "%s (0x%08x)", modelName, this.makeModel()));

                int firmwareVersion = this.firmwareVersion();
                result.put("firmwareVersion", firmwareVersion, String.format(Locale.ROOT, "%s (0x%08x)", FirmwareVersion.toString(firmwareVersion), firmwareVersion));

                // Values are stored in tenths of a millimetre, so 2150 prints as "215.0 mm".
                result.put("physicalWidth", this.physicalWidth(), String.format(Locale.ROOT, "%1.1f mm", this.physicalWidth() / 10.));
                result.put("physicalHeight", this.physicalHeight(), String.format(Locale.ROOT, "%1.1f mm", this.physicalHeight() / 10.));

                result.put("requireSecurityExchange", this.requireSecurityExchange());
                result.put("requireEncryption", this.requireEncryption());
                result.put("requireConnectionPasskey", this.requireConnectionPasskey());
                result.put("requireConfigurationPasskey", this.requireConfigurationPasskey());

                // Level and inuse are emitted only when level is above 0.
                if (this.level() > 0)
                    result.put("level", this.level());

                result.put("disableSharing", this.disableSharing());

                result.put("analog", this.analog());

                if (this.level() > 0)
                    result.put("inuse", this.inuse());

                result.put("friendlyName", this.friendlyName());

                EUI btaddr = this.btaddr();
                // The annotation is the discoverable pairing URL, which cannot be null here
                // because a valid btaddr always yields one.
                if (btaddr != null && btaddr.isValid())
                    result.put("btaddr", btaddr.toString(), this.getDiscoverablePairingUrl().toString());

                EUI wifimacaddr = this.wifimacaddr();
                if (wifimacaddr != null && wifimacaddr.isValid())
                {
                    PairingUrl directConnectionPairingUrl = this.getDirectConnectionPairingUrl();

                    result.put("wifimacaddr", wifimacaddr.toString(), directConnectionPairingUrl != null ? directConnectionPairingUrl.toString() : null);
                }

                Inet4Address ipaddrv4 = this.ipaddrv4();
                Inet6Address ipaddrv6 = this.ipaddrv6();

                // The port is emitted only alongside at least one IP address.
                if (ipaddrv4 != null || ipaddrv6 != null)
                    result.put("portNumber", this.portNumber());

                if (ipaddrv4 != null)
                    result.put("ipaddrv4", ipaddrv4.getHostAddress());

                if (ipaddrv6 != null)
                    result.put("ipaddrv6", this.ipaddrv6().getHostAddress());
            }
        }
        else
            return null;

        return result;
    }

    @Override
	public DeviceInformation clone()
    {
		// super.clone copies the message; extra is then shared by reference, not copied.
		DeviceInformation result = (DeviceInformation)super.clone();
		result.extra = this.extra;
		return result;
    }

    @Override
	protected Message fromJSON(JSONObject input, JsonSchema jsonSchema)
    {
        // Mirrors toJSON for the same schema. Each key present overwrites one field, and absent
        // keys leave their fields unchanged. The method returns this, or null with nothing changed
        // for any other schema.
        if (jsonSchema == JsonSchema.WIRELESS_PROTOCOL_L0)
        {
            if (delivery() == 1)
            {
                if (input.has("requestEui"))
                    setRequestEui(EUI.parse(input.get("requestEui").toString()));

            }
            else if (delivery() == 2)
            {
                if (input.has("serialNumber"))
                    this.setSerialNumber(input.get("serialNumber").toString());

                // Only the low 32 bits are kept, so -1 becomes 4294967295.
                if (input.has("makeModel"))
                    this.setMakeModel(Numbers.parseLong(input.get("makeModel")) & 0x00000000FFFFFFFFL);

                // Masks to 32 bits and then casts, so 4294967295 is stored as -1, the same bit
                // pattern.
                if (input.has("firmwareVersion"))
                    this.setFirmwareVersion((int)(Numbers.parseLong(input.get("firmwareVersion")) & 0x00000000FFFFFFFFL));

                if (input.has("physicalWidth"))
                    this.setPhysicalWidth(Numbers.parseInt(input.get("physicalWidth")));

                if (input.has("physicalHeight"))
                    this.setPhysicalHeight(Numbers.parseInt(input.get("physicalHeight")));

                if (input.has("requireSecurityExchange"))
                    this.setRequireSecurityExchange(Booleans.parse(input.get("requireSecurityExchange")));

                if (input.has("requireEncryption"))
                    this.setRequireEncryption(Booleans.parse(input.get("requireEncryption")));

                if (input.has("requireConnectionPasskey"))
                    this.setRequireConnectionPasskey(Booleans.parse(input.get("requireConnectionPasskey")));

                if (input.has("requireConfigurationPasskey"))
                    this.setRequireConfigurationPasskey(Booleans.parse(input.get("requireConfigurationPasskey")));

                if (input.has("level"))
                    this.setLevel(Numbers.parseInt(input.get("level")));

                if (input.has("analog"))
                    this.setAnalog(Booleans.parse(input.get("analog")));

                if (input.has("disableSharing"))
                    this.setDisableSharing(Booleans.parse(input.get("disableSharing")));

                if (input.has("inuse"))
                    this.setInUse(Booleans.parse(input.get("inuse")));

                if (input.has("friendlyName"))
                    this.setFriendlyName(input.getString("friendlyName"));

                if (input.has("btaddr"))
                    this.setBtaddr(EUI.parse(input.getString("btaddr")));

                if (input.has("wifimacaddr"))
                    this.setWifimacaddr(EUI.parse(input.getString("wifimacaddr")));

                if (input.has("portNumber"))
                    this.setPortNumber(Numbers.parseInt(input.get("portNumber")));

                // Blank strings are ignored. getByName also accepts host names and resolves them,
                // and an unknown host leaves the field unchanged.
                if (input.has("ipaddrv4") && !isNullOrWhiteSpace(input.getString("ipaddrv4")))
                {
                    try { this.setIpaddrv4((Inet4Address)Inet4Address.getByName(input.getString("ipaddrv4"))); }
                    catch (UnknownHostException ex) { }
                }

                if (input.has("ipaddrv6") && !isNullOrWhiteSpace(input.getString("ipaddrv6")))
                {
                    // An IPv4 literal resolves to an Inet4Address and is ignored rather than
                    // stored.
                    try { InetAddress address = Inet6Address.getByName(input.getString("ipaddrv6")); if (address instanceof Inet6Address) this.setIpaddrv6((Inet6Address)address); }
                    catch (UnknownHostException ex) { }
                }
            }
        }
        else
            return null;

        return this;
    }

    /**
     * Falls back in steps: the stored friendly name first. Failing that, it uses the part-number
     * name followed by the serial number, then by a pairing URL's identifier, then by a fixed
     * label.
     */
    public String displayFriendlyName()
    {
        String result = friendlyName();

        if (isNullOrWhiteSpace(result))
        {
            String identifier = this.serialNumber();

            if (isNullOrWhiteSpace(identifier))
            {
                PairingUrl pairingUrl = this.getDiscoverablePairingUrl();

                if (pairingUrl == null)
                    pairingUrl = this.getDirectConnectionPairingUrl();

                if (pairingUrl == null)
                    identifier = "- SMART kapp\u2122 Capture Board Emulator";
                else
                    identifier = pairingUrl.identifier();
            }

            result = SystemPartNumber.toString(this.makeModel()) + " " + identifier;
        }

        return result;
    }

    public KappBoardModelInfo modelInfo()
    {
        return this.modelInfo(KappBoardModelInfo.MODELS[0]);
    }

    /**
     * A non-zero part number is matched in three passes: an exact part number, then equality after
     * integer division by 10 (1234567 and 1234569 both give 123456), and otherwise defaultValue. A
     * zero part number picks the model with the smallest squared difference in width and height,
     * keeping the first on ties. In that case defaultValue comes back only when MODELS is empty.
     */
    public KappBoardModelInfo modelInfo(KappBoardModelInfo defaultValue)
    {
        // Masking before the int cast keeps exactly the low 32 bits of the stored part number.
        int sample = (int)(this.makeModel() & 0x00000000FFFFFFFFL);

        if (sample != 0)
        {
            for (KappBoardModelInfo modelInfo : KappBoardModelInfo.MODELS)
                if (modelInfo.makeModelPartNumber == sample)
                    return modelInfo;

            for (KappBoardModelInfo modelInfo : KappBoardModelInfo.MODELS)
                if ((modelInfo.makeModelPartNumber / 10L) == (sample / 10))
                    return modelInfo;

            return defaultValue;
        }

        KappBoardModelInfo result = null;

        double diff = Double.POSITIVE_INFINITY;
        
        // No part number: pick the model with the closest physical dimensions
        for (KappBoardModelInfo modelInfo : KappBoardModelInfo.MODELS)
        {
            // For example, a stored size of 2000 x 1000 against a model of 2010 x 990 gives 100 +
            // 100 = 200.
            double diff0 = Math.pow(modelInfo.physicalWidth - this.physicalWidth(), 2) + Math.pow(modelInfo.physicalHeight - this.physicalHeight(), 2);

            if (result == null || diff0 < diff)
            {
                result = modelInfo;
                diff = diff0;
            }
        }

        return result != null ? result : defaultValue;
    }

    /**
     * Formats the Bluetooth address over 48 bits, or the Wi-Fi MAC when the Bluetooth address
     * isn't valid, and returns null when neither is valid.
     */
    public String identifier()
    {
        String result;

        EUI btaddr = this.btaddr();
        if (btaddr != null && btaddr.isValid())
            result = Identifiers.format(btaddr.toLong(), 48);
        else
        {
            EUI wifimacaddr = this.wifimacaddr();
            if (wifimacaddr != null && wifimacaddr.isValid())
                result = Identifiers.format(wifimacaddr.toLong(), 48);
            else
                return null;
        }

        return result;
    }

    /**
     * Returns the identifier when it is non-blank, else the serial number when that is non-blank,
     * else null.
     */
    public String token()
    {
        String token = identifier();

        if (isNullOrWhiteSpace(token))
            if (isNullOrWhiteSpace(token = serialNumber()))
                return null;;

        return token;
    }
}
