package com.fendevio.protocol;

import com.fendevio.core.Bits;
import com.fendevio.core.Booleans;
import com.fendevio.core.JSONObject;
import com.fendevio.protocol.upgrades.ContinueUpgrades;
import com.fendevio.protocol.upgrades.PacketLength;
import com.fendevio.protocol.upgrades.PacketRate;
import com.fendevio.protocol.upgrades.ProtocolVersion;
import com.fendevio.protocol.upgrades.Upgrade;
import com.fendevio.protocol.upgrades.UpgradePayload;
import com.fendevio.protocol.upgrades.UpgradePayloadLength;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

/**
 * <pre>
 * The Protocol Upgrade message allows the client and server to request or
 * negotiate a protocol upgrade.
 * 
 * The payload starts with a 16-bit header holding the upgrade and the
 * negotiate flag (bit 15). An upgrade specific payload may follow the header.
 * The fields are only accessible when the delivery is REQUEST or RESPONSE.
 * 
 * {@link MessageType#PROTOCOL_UPGRADE}
 * </pre>
 */
@RequestPayload(length = ProtocolUpgrade.HEADER_LENGTH_BYTES, variable=true)
@ResponsePayload(length = ProtocolUpgrade.HEADER_LENGTH_BYTES, variable=true)
public class ProtocolUpgrade extends Message {
    
    /**
     * Offsets and sizes of the 16-bit header that holds both the upgrade value and the negotiate
     * flag.
     */
    public static class Header {
        /**
         * <p> 
         * In bytes from the beginning of the Message payload, where the first
         * byte is index zero, the offset of the first byte of this header.
         * </p>
         */
        public static final int PAYLOAD_OFFSET_BYTES = 0;
        /**
         * <p> 
         * The length in bits of the entire header is 16 so the field values
         * are within the bit range [0, 15].
         * </p>
         */
        public static final int FIELD_LENGTH_BITS = Short.SIZE;
    }
    /**
     * The length of the header in bytes. The length in the payload
     * annotations matches the number of bytes in the header.
     */
    public static final int HEADER_LENGTH_BYTES = Short.BYTES;
    /**
     * The negotiate flag is the single most significant bit of the header. It is set or cleared
     * without touching the other header bits.
     */
    public static class Negotiate {
        /**
         * @offset [header]  bit 15
         */
        public static final int FIELD_INDEX_MSB = 15;
        /**
         * @size [header]  1 bit
         */
        public static final int FIELD_LENGTH_BITS = 1;
    }
    
    /**
     * Set only when the upgrade's class carries fields beyond UpgradePayload. It is always null
     * for deliveries other than REQUEST and RESPONSE, because no path builds it for them.
     */
    private UpgradePayload upgradePayload;
    
    /**
     * Creates a PROTOCOL_UPGRADE message with the default delivery.
     */
    public ProtocolUpgrade() { super(MessageType.PROTOCOL_UPGRADE, 1); }
    /**
     * @param delivery the message delivery
     */
    public ProtocolUpgrade(int delivery) {
        super(MessageType.PROTOCOL_UPGRADE, delivery);
    }
    /**
     * @param type the message type
     * @param delivery the message delivery
     */
    public ProtocolUpgrade(int type, int delivery) {
        super(type, delivery);
    }
    /**
     * Receiving a message will need this constructor.
     * @param bytes array containing the message
     * @param index the index of the message data in that array
     * @param length the length of the message data in bytes
     */
    public ProtocolUpgrade(byte[] bytes, int index, int length) {
        // The received bytes are kept as they are (creating=false). Only the upgrade payload
        // object is built, from the header already in the buffer.
        super(bytes, index, length);
        if (delivery() == MessageDelivery.REQUEST || delivery() == MessageDelivery.RESPONSE) {
            this.initParam(this.upgrade(), this.negotiate(), false);
        }
    }
    public ProtocolUpgrade(int delivery, int upgrade, boolean negotiate) {
        super(MessageType.PROTOCOL_UPGRADE, delivery);
        // For deliveries other than REQUEST and RESPONSE, upgrade and negotiate are ignored and no
        // payload is allocated.
        if (delivery == MessageDelivery.REQUEST || delivery == MessageDelivery.RESPONSE) {
            this.initParam(upgrade, negotiate, true);
        }
    }
    
    private final int localHeader() {
        if (this.delivery() != MessageDelivery.REQUEST && this.delivery() != MessageDelivery.RESPONSE) {
            throw new IllegalStateException(
                    "Fields of PROTOCOL_UPGRADE are only accessible when delivery is REQUEST or RESPONSE.");
        }
        // Header.FIELD_LENGTH_BITS / Byte.SIZE = 16 / 8 = 2 header bytes, read from the start of
        // the payload.
        return Bits.getBytes(buffer, payloadIndex(), Header.FIELD_LENGTH_BITS / Byte.SIZE);
    }
    private final ProtocolUpgrade setLocalHeader(int header) {
        if (this.delivery() != MessageDelivery.REQUEST && this.delivery() != MessageDelivery.RESPONSE) {
            throw new IllegalStateException(
                    "Fields of PROTOCOL_UPGRADE are only accessible when delivery is REQUEST or RESPONSE.");
        }
        Bits.setBytes(header, buffer, payloadIndex(), Header.FIELD_LENGTH_BITS / Byte.SIZE);
        return this;
    }
    
    public int upgrade() {
        return Bits.getBits(this.localHeader(), Upgrade.FIELD_MSB_INDEX, Upgrade.FIELD_LENGTH_BITS);
    }
    public ProtocolUpgrade setUpgrade(int upgrade) {
        // The same upgrade is a no-op. A different upgrade reallocates the payload to the new
        // upgrade's size, which discards any upgrade-specific bytes but keeps the negotiate flag.
        if (upgrade != this.upgrade()) {
            // Cleared first so that if building the new payload object throws, no object for the
            // old upgrade stays attached.
            this.upgradePayload = null;
            this.initParam(upgrade, this.negotiate(), true);
        }
        return this;
    }
    
    public boolean negotiate() {
        return Bits.testFlag(this.localHeader(), Negotiate.FIELD_INDEX_MSB);
    }
    public ProtocolUpgrade setNegotiate(boolean negotiate) {
        // Read-modify-write, so the upgrade bits survive.
        return this.setLocalHeader(Bits.setFlag(this.localHeader(), negotiate, Negotiate.FIELD_INDEX_MSB));
    }
    
    /**
     * With creating=true, a fresh payload is allocated, sized as header plus UpgradePayloadLength
     * (for example, an annotated length of 4 gives 6 bytes), and the header is written into it.
     * With creating=false, the bytes already in the buffer are used.
     */
    private void initParam(int upgrade, boolean negotiate, boolean creating) {
        Class<?> paramClass = Upgrade.toClass(upgrade);
        if (paramClass == UpgradePayload.class) { paramClass = null; } //the base class carries no additional fields
        
        if (creating) {
            int newLength = ProtocolUpgrade.HEADER_LENGTH_BYTES;
            if (paramClass != null) {
                final UpgradePayloadLength parmLength = paramClass.getAnnotation(UpgradePayloadLength.class);
                // An upgrade class without the annotation gets a header-only payload of 2 bytes.
                if (parmLength != null) {
                    newLength += parmLength.length();
                }
            }
            // Must precede setLocalHeader, which writes into the buffer allocated here.
            this.setPayload(new byte[newLength], 0, newLength, true);
            // -1 << n has zeros in its low n bits, so its complement keeps only the low
            // FIELD_LENGTH_BITS bits of upgrade. Higher bits cannot spill into the negotiate flag
            // this way.
            this.setLocalHeader(Bits.setFlag(upgrade & ~(-1 << Upgrade.FIELD_LENGTH_BITS), negotiate,
                    Negotiate.FIELD_INDEX_MSB));
        }
        
        if (paramClass != null) {
            try {
                // The upgrade class needs a public constructor taking a ProtocolUpgrade. It runs
                // after the header is in place. Every reflection failure is rethrown as
                // IllegalStateException.
                this.upgradePayload = (UpgradePayload) paramClass.getConstructor(ProtocolUpgrade.class).newInstance(this);
            } catch (NoSuchMethodException ex) {
                throw new IllegalStateException(ex);
            } catch (SecurityException ex) {
                throw new IllegalStateException(ex);
            } catch (InstantiationException ex) {
                throw new IllegalStateException(ex);
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            } catch (IllegalArgumentException ex) {
                throw new IllegalStateException(ex);
            } catch (InvocationTargetException ex) {
                throw new IllegalStateException(ex);
            }
        } else {
            this.upgradePayload = null;
        }
    }
    
    @Override
    protected Message fromJSON(JSONObject obj, JsonSchema schema) {
        // Only this schema is handled; any other returns null. For other deliveries, the message
        // is returned unchanged.
        if (schema == Message.JsonSchema.WIRELESS_PROTOCOL_L0) {
            if (delivery() == MessageDelivery.REQUEST || delivery() == MessageDelivery.RESPONSE) {
                // The payload is rebuilt for the new upgrade before the upgrade payload reads its
                // own fields, so the object being filled matches that upgrade.
                this.initParam(Upgrade.valueOf(obj.get("upgrade")), Booleans.parse(obj.get("negotiate")), true);
                if (this.upgradePayload != null) { this.upgradePayload.fromJSON(obj, schema); }
            }
            return this;
        }
        return null;
    }
    @Override
    protected JSONObject toJSON(JSONObject obj, Message.JsonSchema schema) {
        if (schema == Message.JsonSchema.WIRELESS_PROTOCOL_L0) {
            if (delivery() == MessageDelivery.REQUEST || delivery() == MessageDelivery.RESPONSE) {
                // Written as the numeric value together with its name.
                obj.put("upgrade", upgrade(), Upgrade.toString(upgrade()));
                obj.put("negotiate", negotiate());
                if (this.upgradePayload != null) { this.upgradePayload.toJSON(obj, schema); }
            }
            return obj;
        }
        return null;
    }
    
    /**
     * Returns the upgrade payload cast to the requested type. If the payload is not that class or
     * a subclass, it throws IllegalStateException naming the upgrade and the delivery.
     */
    @SuppressWarnings("unchecked")
    private static <T> T parmaOf(ProtocolUpgrade upgrade, Class<T> paramClass) {
        //A missing upgrade payload throws a NullPointerException here.
        if (!(paramClass.isAssignableFrom(upgrade.upgradePayload.getClass()))) {
            throw new IllegalStateException(String.format(Locale.ROOT,
                    "PROTOCOL_UPGRADE with upgrade=%d (%s), messageDelivery=%d (%s) does not have the fields of %s",
                    upgrade.upgrade(), Upgrade.toString(upgrade.upgrade()), upgrade.delivery(),
                    MessageDelivery.toString(upgrade.delivery()), paramClass.toString()));
        }
        return (T) (upgrade.upgradePayload);
    }
    
    /**
     * @return the upgrade specific payload, or null if there is none.
     */
    public UpgradePayload additionalPayload() {
        return this.upgradePayload;
    }
    /**
     * Each accessor throws unless the message's upgrade maps to that payload class.
     */
    public ContinueUpgrades continueUpgrades() { return ProtocolUpgrade.parmaOf(this, ContinueUpgrades.class); }
    public ProtocolVersion protocolVersion() { return ProtocolUpgrade.parmaOf(this, ProtocolVersion.class); }
    public PacketLength packetLength() { return ProtocolUpgrade.parmaOf(this, PacketLength.class); }
    public PacketRate packetRate() { return ProtocolUpgrade.parmaOf(this, PacketRate.class); }
}
