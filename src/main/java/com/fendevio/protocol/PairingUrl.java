/*
 * Models a peer address of one of four kinds: a 6-byte EUI, a 4-byte IPv4 address with a port, an
 * 8-byte tag value that carries a namespace, or a web session identifier with a server prefix. The
 * string constructor tries bare forms first, then the known prefixes in FORMATS, then any http or
 * https URL whose last path segment is a session identifier, and throws IllegalArgumentException
 * when none fits. The non-web kinds pack into one long through longValue, with a protocol code in
 * bits 48 to 51, and init(long,int) unpacks such a value. Tag namespaces live in a static list
 * shared by the whole process, so a tag value decodes only if its namespace was registered first.
 */
package com.fendevio.protocol;

import com.fendevio.core.Bits;
import com.fendevio.core.EUI;
import com.fendevio.core.Identifiers;
import com.fendevio.core.StringComparer;
import com.fendevio.core.Strings;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PairingUrl implements Comparable<PairingUrl>, Cloneable {
    /**
     * Protocol codes 0 to 2 are the values packed into bits 48 to 51 by longValue and decoded by
     * init(long,int); WEB is carried by the web field instead.
     */
    public final static int EUI_2 = 0;
    public final static int IPv4 = 1;
    public final static int TAG = 2;
    public final static int WEB = 3;

    /**
     * Holds 6 bytes for EUI_2, 4 for IPv4, 8 for TAG, or null; it stays null for WEB.
     */
    public byte[] addr;
    public int port;
    public int protocol;
    /**
     * Opaque attachment that plays no part in equality, ordering or hashing; clone tries to copy
     * it through a public clone method.
     */
    public Object extra;
    public Web web;

    /**
     * Prefix that sits in front of the identifier; scheme and host are lowercased so the parser
     * can match them against the lowercased input, while pathPrefix is kept as given.
     */
    public static class Format {
        public Format(String scheme, String hostName, String pathPrefix) {
            this.scheme = scheme.toLowerCase(Locale.ROOT);
            this.hostName = hostName.toLowerCase(Locale.ROOT);
            this.pathPrefix = pathPrefix;
        }

        public final String scheme;
        public final String hostName;
        public final String pathPrefix;

        @Override
        public String toString() {
            return scheme + "://" + hostName + pathPrefix;
        }

        /**
         * A null suffix is treated as empty.
         */
        public String toString(String pathSuffix) {
            return scheme + "://" + hostName + pathPrefix + Strings.fallbackIfNull(pathSuffix, "");
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) return false;
            if (!(obj instanceof Format)) return false;
            Format o = (Format)obj;
            return scheme.equals(o.scheme) && hostName.equals(o.hostName) && pathPrefix.equals(o.pathPrefix);
        }

        @Override
        public int hashCode() {
            // All three fields feed the hash, and all three are compared by equals.
            return scheme.hashCode() ^ hostName.hashCode() ^ pathPrefix.hashCode();
        }
    }

    /**
     * The parser tries these prefixes in array order; element 0 is the prefix used by toString().
     */
    public final static Format[] FORMATS = {
            new Format("https", "alpha.example", "/board/"),
            new Format("https", "alpha.example", "/"),
            new Format("http", "alpha.example", "/"),
            new Format("http", "alpha.example", "/board/"),
            new Format("https", "beta.example", "/board/"),
            new Format("http", "beta.example", "/board/"),
            new Format("https", "gamma.example", "/"),
            new Format("http", "gamma.example", "/"),
    };

    /**
     * A tag is a 64-bit value with an 8-bit namespace tag in bits 32 to 39, a per-namespace
     * counter in the low bits, and protocol code 2 in bits 48 to 51.
     */
    public static class Tag {
        public static class Namespace {
            /**
             * Each new namespace takes the next counter value masked to 8 bits, so the first gets
             * 1; lookups by value return the first registered namespace with a matching tag.
             */
            private static AtomicInteger nextTag = new AtomicInteger();
            /**
             * Lookups by name and by tag both lock on this list.
             */
            private static ArrayList<Namespace> namespaces = new ArrayList<>();

            public final String namespace;
            private final int tag;
            private final AtomicLong nextId = new AtomicLong();

            private Namespace(String namespace, int tag) {
                this.namespace = namespace;
                this.tag = tag;
            }

            /**
             * The counter is masked to 40 bits and ORed in, and 0x2000000000000 sets the TAG code.
             * Example: namespace tag 3 and first id 1 give 0x2000300000001.
             */
            public Tag generateNewTag() {
                long id = nextId.incrementAndGet() & 0xffffffffffL;
                long value = ((long)tag) << 32 | id | 0x2000000000000L;
                return new Tag(value);
            }

            /**
             * Returns the namespace whose name compares equal under the invariant-culture
             * comparer, or else registers a new one; the lock makes two callers with the same name
             * get the same instance.
             */
            public static Namespace get(String namespace) {
                synchronized (namespaces) {
                    for (Namespace current : namespaces) {
                        if (StringComparer.InvariantCulture.compare(namespace, current.namespace) == 0) {
                            return current;
                        }
                    }
                    Namespace n = new Namespace(namespace, nextTag.incrementAndGet() & 0xff);
                    namespaces.add(n);
                    return n;
                }
            }

            /**
             * Reads bits 32 to 39 of a packed value; returns null when no namespace has that tag,
             * which init(long,int) turns into an exception.
             */
            private static Namespace get(long value) {
                int tag = (int)((value >> 32) & 0xff);
                synchronized (namespaces) {
                    for (Namespace current : namespaces) {
                        if (current.tag == tag) return current;
                    }
                }
                return null;
            }

            @Override
            public String toString() {
                return String.format(Locale.ROOT, "%s=0x%x", namespace, tag);
            }

            /**
             * Hash and equality use only the tag byte, not the name.
             */
            @Override
            public int hashCode() {
                return tag;
            }

            @Override
            public boolean equals(Object obj) {
                return obj instanceof Namespace && tag == ((Namespace) obj).tag;
            }
        }

        public final long value;

        private Tag(long value) {
            this.value = value;
        }

        public Namespace namespace() {
            return Namespace.get(value);
        }

        @Override
        public String toString() {
            Namespace namespace = namespace();
            // Prints the low 32 bits in decimal; value 0x2000300000001 prints as the namespace
            // name followed by "#1".
            return String.format(Locale.ROOT, "%s#%d", namespace.namespace, value & 0xffffffffL);
        }

        @Override
        public int hashCode() {
            // Mixes the low 31 bits with the namespace tag byte.
            return (int)((value & 0x7fffffffL) ^ (value >> 32 & 0xFFL));
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Tag && value == ((Tag) obj).value;
        }
    }

    /**
     * Pairs a session number of up to BIT_LENGTH bits with a server URL prefix; the parser accepts
     * only sessions that format to STRING_LENGTH characters.
     */
    public static class Web implements Comparable<Web> {
        public final static int BIT_LENGTH = 34;
        public final static int STRING_LENGTH = 8;
        public final static String DEFAULT_SERVER = "https://delta.example/";
        public final long session;
        public final String server;

        public Web(long session) {
            this.session = session;
            this.server = DEFAULT_SERVER;
        }

        public Web(long session, String server) {
            this.session = session;
            this.server = server;
        }

        @Override
        public int compareTo(Web o) {
            // A null argument ranks after this one; otherwise sessions order numerically, then
            // servers compare ignoring case.
            if (o == null) return -1;
            if (session < o.session) return -1;
            if (session > o.session) return 1;
            return StringComparer.InvariantCultureIgnoreCase.compare(server, o.server);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Web)) return false;
            return compareTo((Web)o) == 0;
        }

        @Override
        public int hashCode() {
            // Uses only the session, so two servers that differ only in case still hash alike, as
            // equals requires.
            return (int)(session & 0x7fffffffL);
        }

        @Override
        public String toString() {
            // Yields the same server-plus-identifier shape that the generic web branch of the
            // parser accepts.
            return String.format(Locale.ROOT, "%s%s", server, Identifiers.format(session, BIT_LENGTH));
        }
    }

    public PairingUrl() {
        this.addr = null;
        this.port = 0;
        this.protocol = EUI_2;
        this.extra = null;
        this.web = null;
    }

    /**
     * A null or invalid EUI leaves addr null while protocol stays EUI_2; a valid one has its bytes
     * copied.
     */
    public PairingUrl(EUI eui) {
        if (eui == null || !eui.isValid()) {
            this.addr = null;
        }
        else {
            this.addr = eui.bytes.clone();
        }
        this.protocol = EUI_2;
        this.port = 0;
        this.extra = null;
    }

    /**
     * Stores the full 64-bit tag value, including its TAG code, which longValue reads back with
     * getBytes64.
     */
    public PairingUrl(Tag tag) {
        addr = new byte[8];
        Bits.setBytes64(tag.value, addr, 0, addr.length);
        port = 0;
        protocol = TAG;
        extra = null;
    }

    /**
     * Tries each form in turn and returns on the first match; the bare forms swallow their own
     * parse errors so the next form still gets a chance.
     */
    public PairingUrl(String pairingUrl) {
        // Direct EUI first
        int pos = pairingUrl.indexOf("://");
        if (pos == -1) {
            // (No protocol/scheme)
            try {
                EUI eui = EUI.parse(pairingUrl);
                if (eui != null && eui.isValid()) {
                    init(eui);
                    return;
                }
            }
            catch (Exception eIgnored) { }

            // Direct web session identifier next
            try {
                Identifiers.ParseResult res = Identifiers.tryParse(pairingUrl);
                // A bare session must parse, be above 0 and below 2^34, and span exactly 8
                // characters.
                if (res.success && res.result > 0 && res.result < 1l << 34 && res.length == 8) {
                    protocol = PairingUrl.WEB;
                    web = new Web(res.result);
                    return;
                }
            }
            catch (Exception eIgnored) { }

            // Direct IPv4
            Matcher hostNamePort = hostNamePortPattern.matcher(pairingUrl);
            // The greedy pattern splits at the last colon; the port must have at most 5 digits and
            // lie in 1 to 65535, and getByName accepts an address literal or may resolve a name.
            if (hostNamePort.matches()) {
                String hostName = hostNamePort.group(1);
                String portPart = hostNamePort.group(2);
                int port = -1;
                if (portPart.length() <= 5) {
                    try { port = Integer.parseInt(portPart); } catch (Exception eIgnored) { }
                    if (port >= 1 && port <= 65535) {
                        InetAddress ipv4Addr = null;
                        try { ipv4Addr = InetAddress.getByName(hostName); } catch (Exception eIgnored) { }
                        if (ipv4Addr != null) {
                            init(ipv4Addr.getAddress(), port, IPv4);
                            return;
                        }
                    }
                }
            }

            // Then direct ID suffix
            Identifiers.ParseResult res = Identifiers.tryParse(pairingUrl);
            // The identifier must use the whole string; a length of 10 means a 48-bit encoding,
            // and any other length is treated as 53 bits.
            if (res.success && res.length == pairingUrl.length()) {
                init(res.result, res.length == 10 ? 48 : 53);
                return;
            }
            // And finally other ID prefix formats
        }

        // Prefixes are matched on the lowercased copy, but the suffix is cut from the original
        // string before normalizing.
        String lowerUrl = pairingUrl.toLowerCase(Locale.ROOT);
        int prefixLength;
        for (Format format : FORMATS) {
            String prefixString = format.toString();
            if (lowerUrl.startsWith(prefixString)) {
                String identifierSuffix = pairingUrl.substring(prefixString.length());
                String pureIdentifier = Identifiers.normalize(identifierSuffix);
                // An empty identifier, or one whose normalized length is neither 10 nor 13, moves
                // on to the next format and then to the generic web branch.
                if (Strings.isNullOrWhiteSpace(pureIdentifier)) continue;
                if (pureIdentifier.length() == 10 || pureIdentifier.length() == 13) {
                    init(Identifiers.parse(pureIdentifier), pureIdentifier.length() == 10 ? 48 : 53);
                    return;
                }
            }
        }

        // Then try web-generic
        try {
            URI uri = URI.create(lowerUrl);
            if (Strings.isNullOrWhiteSpace(uri.getScheme()) || !(uri.getScheme().equals("http") || uri.getScheme().equals("https")) || Strings.isNullOrWhiteSpace(uri.getHost())) {
                throw new Exception("Not a web URL");
            }
            prefixLength = lowerUrl.lastIndexOf('/');
            if (prefixLength <= 0) {
                throw new Exception("Pairing URL expected to have at least url host+path+id");
            }
            prefixLength++;
            String identifierPath = lowerUrl.substring(prefixLength);
            Identifiers.ParseResult res = Identifiers.tryParse(identifierPath);
            if (!res.success || !(res.result > 0 && res.result < 1l << 34) || res.length != 8) {
                throw new Exception("Unable to parse identifier");
            }
            protocol = PairingUrl.WEB;
            web = new Web(res.result, lowerUrl.substring(0, prefixLength));
        }
        catch (Exception eIgnored) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "Argument pairingURL=\"%s\" is not a pairing URL in one of the allowed formats", pairingUrl));
        }
    }

    void init(EUI eui) {
        init(eui.bytes, 0, EUI_2);
    }

    /**
     * Bits 48 to 51 choose the protocol; EUI values must come from a 48-bit encoding. For IPv4,
     * bits 16 to 47 are the address and the low 16 bits the port: 0x1C0A800011F90 gives address
     * bytes for 0xC0A80001 and port 0x1F90, which is 8080.
     */
    void init(long value, int bitLength) {
        switch ((int)(value >> 48 & 0xfL)) {
            case 0:
                if (bitLength == 53) {
                    throw new IllegalArgumentException(String.format(Locale.ROOT, "Decoded EUI-type identifier=0x%x was encoded with a 53-bit identifier, but should have been encoded with a 48-bit identifier", value));
                }
                protocol = EUI_2;
                break;
            case 1:
                protocol = IPv4;
                break;
            case 2:
                protocol = TAG;
                break;
            default:
                throw new IllegalArgumentException(String.format(Locale.ROOT, "Decoded identifier=0x%x does not have a valid proto specification", value));
        }

        if (protocol == EUI_2) {
            if (!EUI.isValidEui(value)) {
                throw new IllegalArgumentException(String.format(Locale.ROOT, "Decoded EUI identifier=0x%x is not a valid EUI", value));
            }
            addr = new byte[6];
            port = 0;
            Bits.setBytes64(value & 0xffffffffffffL, addr, 0, addr.length);
        }
        else if (protocol == TAG) {
            // A tag whose namespace was never registered in this process cannot be decoded.
            Tag.Namespace namespace = Tag.Namespace.get(value);
            if (namespace == null) {
                throw new IllegalArgumentException(String.format(Locale.ROOT, "Decoded TAG identifier=0x%x references an undefined namespace", value));
            }
            addr = new byte[8];
            port = 0;
            Bits.setBytes64(value, addr, 0, addr.length);
        }
        else {
            addr = new byte[4];
            Bits.setBytes64((value >> 16) & 0xffffffffL, addr, 0, addr.length);
            port = (int)(value & 0xffffL);
        }
    }

    /**
     * Accepts a null address for any protocol; an empty array passes only for TAG and is stored as
     * null. The bytes are copied, and port is kept only for IPv4, otherwise zeroed.
     */
    private void init(byte[] addrBytes, int port, int protocol) {
        if (protocol != EUI_2 && protocol != IPv4 && protocol != TAG) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "Argument proto=%d must == 0|1|2 (EUI|IPv4|TAG)", protocol));
        }
        if (addrBytes != null && addrBytes.length > 0 && addrBytes.length != 4 && addrBytes.length != 6 && addrBytes.length != 8) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "Argument addrBytes[length=%d] must be null or have a length == 0|4|6|8 bytes", addrBytes.length));
        }
        if (protocol == EUI_2 && addrBytes != null && addrBytes.length != 6) {
            throw new IllegalArgumentException("Argument addrBytes must have length == 6 bytes when proto == 0 (EUI)");
        }
        if (protocol == IPv4 && addrBytes != null && addrBytes.length != 4) {
            throw new IllegalArgumentException("Argument addrBytes must have length == 4 bytes when proto == 1 (IPv4)");
        }
        if (protocol == TAG && addrBytes != null && addrBytes.length > 0 && addrBytes.length != 8) {
            throw new IllegalArgumentException("Argument addrBytes must have length == 8 bytes when proto == 2 (TAG)");
        }

        this.addr = addrBytes != null && addrBytes.length > 0 ? Arrays.copyOf(addrBytes, addrBytes.length) : null;
        this.port = protocol == IPv4 ? port : 0;
        this.protocol = protocol;
    }

    /**
     * Leaves addr null and port 0, so ordering and equality fall through to the web comparison.
     */
    public PairingUrl(Web web) {
        this.web = web;
        this.protocol = WEB;
    }

    public PairingUrl(byte[] addrBytes, int port, int protocol) {
        init(addrBytes, port, protocol);
    }

    /**
     * Returns null in place of the IllegalArgumentException thrown for input in no accepted
     * format.
     */
    public static PairingUrl tryParse(String str) {
        try {
            return new PairingUrl(str);
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Only an Inet4Address or null is accepted, and protocol must be IPv4; a null address keeps
     * the port.
     */
    public PairingUrl(InetAddress inet, int port, int protocol) {
        if (inet != null && !(inet instanceof Inet4Address)) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "Argument inet[class=%s]=%s must be an instance of Inet4Address", inet.getClass().toString(), inet.toString()));
        }
        if (protocol != IPv4) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "Argument proto=%d must == 1 (IPv4)", protocol));
        }
        init(inet != null ? inet.getAddress() : null, port, protocol);
    }

    /**
     * Any other socket type, or null, becomes a null address with port 0; an unresolved
     * InetSocketAddress also yields a null address.
     */
    public PairingUrl(SocketAddress socket, int protocol) {
        this(
                socket != null && socket instanceof InetSocketAddress ? ((InetSocketAddress)socket).getAddress() : null,
                socket != null && socket instanceof InetSocketAddress ? ((InetSocketAddress)socket).getPort() : 0,
                protocol
        );
    }

    @Override
    public Object clone() {
        // Rebuilding through the constructors copies addr, while the Web instance, whose fields
        // are final, is shared. If extra lacks a working public clone, the same reference is kept.
        PairingUrl clone = protocol == WEB ? new PairingUrl(web) : new PairingUrl(addr, port, protocol);
        if (extra != null) {
            try {
                clone.extra = extra.getClass().getMethod("clone").invoke(extra);
            }
            catch (Exception e) {
                clone.extra = extra;
            }
        }
        return clone;
    }

    @Override
    public int hashCode() {
        // Non-tag, non-web values rotate the running hash left by 8 bits and XOR each byte from
        // Bits.I8 into the low byte; the IPv4 seed separates IPv4 from EUI, and the final mask
        // keeps the result non-negative. Example: EUI, port 0, first byte 0x0A gives 0x0A after
        // one round.
        if (protocol == TAG) {
            Tag tag = tag();
            return tag == null ? 0 : tag.hashCode();
        }
        else if (protocol == WEB) {
            return web.hashCode();
        }
        else {
            int result = (protocol == IPv4 ? 0x12345678 : 0) ^ port;
            if (addr != null && addr.length > 0) {
                for (int i = 0; i < addr.length; i++) {
                    result = (result << 8 & ~0xff) | (result >> 24 & 0xff) ^ Bits.I8(addr[i]);
                }
            }
            result &= 0x7fffffff;
            return result;
        }
    }

    @Override
    public int compareTo(PairingUrl other) {
        // Protocols are ranked only when neither side is EUI_2. Then come equal-length bytes as
        // given by Bits.I8, shorter addresses first, non-null before null, a null other last,
        // port, and finally web. Example: an EUI ranks after any IPv4 address because 6 bytes is
        // longer than 4.
        if (this.protocol != EUI_2 && other != null && other.protocol != EUI_2 && this.protocol < other.protocol) return -1;
        if (this.protocol != EUI_2 && other != null && other.protocol != EUI_2 && this.protocol > other.protocol) return 1;
        if ((this.addr != null && other != null && other.addr != null && this.addr.length == other.addr.length)) {
            for (int i = 0; i < this.addr.length; i++) {
                if (Bits.I8(this.addr[i]) < Bits.I8(other.addr[i])) return -1;
                if (Bits.I8(this.addr[i]) > Bits.I8(other.addr[i])) return 1;
            }
        }
        if ((this.addr != null && other != null && other.addr != null && this.addr.length < other.addr.length)) return -1;
        if ((this.addr != null && other != null && other.addr != null && this.addr.length > other.addr.length)) return 1;
        if (this.addr != null && (other == null || other.addr == null)) return -1;
        if (this.addr == null && other != null && other.addr != null) return 1;
        if (other == null) return -1;
        if (this.port < other.port) return -1;
        if (this.port > other.port) return 1;
        if (web != null) {
            return web.compareTo(other.web);
        }
        if (other.web != null) return 1;
        return 0;
    }

    /**
     * The inverse of init(long,int): web gives its session, a null addr gives 0, and TAG reads its
     * 8 bytes as they are.
     */
    public long longValue() {
        if (web != null) {
            return web.session;
        }
        else if (addr == null) {
            return 0;
        }
        byte[] useAddr = addr;
        // The IPv4 address and 16-bit port are packed into 6 bytes, so code 1 lands above a 48-bit
        // payload, the same layout init(long,int) decodes.
        if (protocol == IPv4) {
            // Re-interpret bytes for composite value
            useAddr = new byte[6];
            Bits.copyBytes(useAddr, 0, addr, 0, 4);
            Bits.setBytes(port & 0xffff, useAddr, 4, 2);
        }

        return protocol == TAG ? Bits.getBytes64(useAddr, 0, 8) : (protocol & 0xfl) << 48 | Bits.getBytes64(useAddr, 0, 6);
    }

    public Tag tag() {
        // A TAG with null addr yields a tag of value 0.
        if (protocol == TAG) return new Tag(longValue());
        return null;
    }

    public EUI eui() {
        if (protocol == EUI_2) return new EUI(longValue());
        return null;
    }

    @Override
    public String toString() {
        return toString(FORMATS[0]);
    }

    /**
     * EUI identifiers use 48 bits and the other packed kinds 53, matching the parser, which maps
     * 10-character identifiers to 48 bits and 13-character ones to 53.
     */
    public String identifier() {
        return web != null ? Identifiers.format(web.session, Web.BIT_LENGTH) : Identifiers.format(longValue(), protocol == EUI_2 ? 48 : 53);
    }

    public String toString(Format format) {
        // A web value's own server replaces the format prefix.
        return String.format(Locale.ROOT, "%s%s", (web != null ? web.server : format.toString()), identifier());
    }

    /**
     * Greedy group 1 takes everything before the last colon, so only trailing digits form the
     * port.
     */
    private static Pattern hostNamePortPattern = Pattern.compile("(.+)\\:(\\d+)");

    /**
     * Returns null when there is no address and throws when the address is not 4 bytes long.
     */
    public String getInetAddressString() {
        if (addr == null || addr.length == 0) return null;
        if (addr.length != 4) {
            throw new IllegalStateException("Can't convert this pairing URL to InetAddress");
        }
        return String.format(Locale.ROOT,
                "%d.%d.%d.%d",
                Bits.getBytes(addr, 0, 1),
                Bits.getBytes(addr, 1, 1),
                Bits.getBytes(addr, 2, 1),
                Bits.getBytes(addr, 3, 1)
                );
    }

    public Inet4Address getInetAddress() {
        Inet4Address inet = null;
        if (addr == null || addr.length == 0) return null;
        if (addr.length != 4) {
            throw new IllegalStateException("Can't convert this pairing URL to InetAddress");
        }
        try {
            // With a 4-byte array getByAddress yields an Inet4Address; failures are printed and
            // null is returned.
            inet = (Inet4Address)InetAddress.getByAddress(addr);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return inet;
    }

    public InetSocketAddress toSocketAddress() {
        Inet4Address inet = getInetAddress();
        InetSocketAddress socket = null;
        if (inet == null) return null;
        try {
            // The InetSocketAddress constructor rejects ports outside 0 to 65535; that failure is
            // printed and null returned.
            socket = new InetSocketAddress(inet, port);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return socket;
    }

    public static PairingUrl as(Object obj) {
        // The instanceof test alone already rejects null.
        return obj != null && obj instanceof PairingUrl ? (PairingUrl)obj : null;
    }

    @Override
    public boolean equals(Object obj) {
        // A non-PairingUrl arrives at compareTo as null, which never returns 0, so equals is
        // false.
        return this.compareTo(as(obj)) == 0;
    }

    /**
     * Returns null when no valid default Bluetooth address exists.
     */
    public static PairingUrl getDefaultDiscoveryPairingUrl() {
        PairingUrl url = null;
        EUI eui = DeviceInformation.Btaddr.getDefaultBtaddr();
        if (eui != null && eui.isValid()) {
            url = new PairingUrl(eui.bytes, 0, PairingUrl.EUI_2);
        }
        return url;
    }

    public static PairingUrl getDefaultDirectConnectionPairingUrl(int port) {
        // A null default address still produces an IPv4 value with a null addr and the given port.
        return new PairingUrl(DeviceInformation.IPAddrV4.getDefaultIPAddrV4(), port, PairingUrl.IPv4);
    }
}
