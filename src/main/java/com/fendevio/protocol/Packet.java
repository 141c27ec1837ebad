/*
 * Models one protocol packet as a fixed-length byte array. The array holds a 32-bit header with an
 * options flag, SYN, FIN and ACK flags, 12-bit sequence and acknowledgment numbers and a 4-bit
 * checksum. When the options flag is set, option bytes with their top bit set follow, then a one-
 * or two-byte payload length and the payload; without the flag, everything after the header is
 * payload. Setters read and modify the header word through header() and setHeader(),
 * setPayloadAndOptions rebuilds the whole buffer, and optionsLength, payloadLength and
 * payloadOffset parse the layout back. Send bookkeeping (state, times, counts, intervals) lives
 * outside the bytes and surfaces only in toJSON.
 */
package com.fendevio.protocol;

import com.fendevio.core.Bits;
import com.fendevio.core.CRC;
import com.fendevio.core.Dates;
import com.fendevio.core.JSONObject;
import com.fendevio.core.Strings;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("UnusedDeclaration")
public class Packet implements Cloneable
{
    private String m_origin;

    /**
     * Send time in milliseconds, handed to java.util.Date by toJSON; 0 suppresses the "sent"
     * entry.
     */
    private long m_time;
    /**
     * Holds one of the PACKET_STATE_* values; only the constructor, reset and setState change it.
     */
    private int  m_state;
    private int  m_transmissions;
    /**
     * Retry limit shown as the denominator of the "retry" JSON entry; the constructor sets 2 and
     * reset leaves it alone.
     */
    private int  m_retryCount;
    /**
     * Due time in milliseconds; reset keeps it and clone does not copy it.
     */
    private long m_due;
    /**
     * Paired with m_intervals as "interval of intervals" in JSON, shown only when both are
     * positive.
     */
    private int m_interval;
    private int m_intervals;

    /**
     * MTU bounds are the 4 header bytes plus a payload budget: MIN_VALUE 20, MAX_VALUE 4100,
     * DEFAULT_VALUE 100.
     */
    public static final class MTU
    {
        public static final int MIN_VALUE     = (Packet.Header.FIELD_LENGTH_BITS / 8) + 16;
        public static final int MAX_VALUE     = (Packet.Header.FIELD_LENGTH_BITS / 8) + 4096;
        public static final int DEFAULT_VALUE =  Packet.Header.FIELD_LENGTH_BITS / 8 + 96;

        public static int pdu(int mtu, MessageType messageType)
        {
            return pdu(mtu, messageType.intValue());
        }

        /**
         * Example: mtu 100 with type 10 gives 100-4-2 = 94, which is below 96, so the result is
         * 94. Mtu 4100 with type 40 gives 4100-4-2-1 = 4093, which reaches 96, so the result is
         * 4092.
         */
        public static int pdu(int mtu, int messageType)
        {
            int maxPDU = mtu;
            maxPDU -= (Packet.Header.FIELD_LENGTH_BITS / 8);
            maxPDU -= 2; // reserve 2 bytes for the message type.
            if (messageType >= 32) {
                maxPDU -= 1; // message types from 32 up take one more byte.
            }
            if (maxPDU >= 96) {
                maxPDU -= 1; // payload length indicator takes 2 bytes from 96 up.
            }
            return maxPDU;
        }

    }

    /**
     * Every byte offset in this class is FIELD_LENGTH_BITS / 8, which is 4, and the field classes
     * below derive their bit positions from it.
     */
    public static final class Header
    {
        // header layout, most significant bit first:
        // payload options flag
        // synchronize sequence numbers (connection open)
        // finish flag
        // ack (acknowledgment shows sequence number in ack header field)
        // 12-bit sequence number
        // 12-bit acknowledgment number
        // checksum

        public static int FIELD_LENGTH_BITS = 32;
        public static int FIELD_OFFSET_BYTES = 0;
    }

    /**
     * Each field's MSB index is the previous field's MSB index minus that field's width. That
     * places Options at bit 31, SynFlag at 30, FinFlag at 29 and AckFlag at 28 of the header word.
     */
    public static final class Options
    {
        public static int FIELD_MSB_INDEX = Packet.Header.FIELD_LENGTH_BITS - 1;
        public static int FIELD_LENGTH_BITS = 1;
    }

    public static final class SynFlag
    {
        public static final int FIELD_MSB_INDEX = Options.FIELD_MSB_INDEX - Options.FIELD_LENGTH_BITS;
        public static int FIELD_LENGTH_BITS = 1;
    }

    public static final class FinFlag
    {
        public static final int FIELD_MSB_INDEX = SynFlag.FIELD_MSB_INDEX - SynFlag.FIELD_LENGTH_BITS;
        public static int FIELD_LENGTH_BITS = 1;
    }

    public static final class AckFlag
    {
        public static final int FIELD_MSB_INDEX = FinFlag.FIELD_MSB_INDEX - FinFlag.FIELD_LENGTH_BITS;
        public static int FIELD_LENGTH_BITS = 1;
    }

    public static final class SeqNum
    {
        public final static int ACK_ONLY = 0;

        /**
         * The sequence number occupies header bits 27 down to 16.
         */
        public static final int FIELD_MSB_INDEX = AckFlag.FIELD_MSB_INDEX - AckFlag.FIELD_LENGTH_BITS;

        /**
         * toJSON labels 4095 "undefined" and 0 "ACK-only", and increment keeps its results between
         * 1 and 4094.
         */
        public final static int UNDEFINED = 4095;

        public static final int MAX_VALUE = 4095;

        public static final int FIELD_LENGTH_BITS = 12;

        public static final int increment(final int seqNumIn)
        {
            return increment(seqNumIn, 1);
        }

        /**
         * Adds num, which may be negative, and wraps by 4094. Example: increment(4000, 200) gives
         * 4200, minus 4094 is 106. Example: increment(4094) gives 4095, which equals MAX_VALUE and
         * becomes 1.
         */
        public static final int increment(final int seqNumIn, final int num)
        {
            int seqNumOut = seqNumIn + num;

            // underflow check -- wrap values below 1 back into range
            while (seqNumOut < 1) {
                // Adds 4094, as the overflow check subtracts: increment(1, -1) gives 0, which becomes 4094.
                seqNumOut += (MAX_VALUE - 1);
            }

            // overflow check on 12-bit arithmetic -- from MAX_VALUE back toward zero
            while (seqNumOut > MAX_VALUE) {
                seqNumOut -= (MAX_VALUE - 1);
            }

            // values other than 0 and MAX_VALUE are fair game
            if (seqNumOut == 0 || seqNumOut == MAX_VALUE) {
                seqNumOut = 1;
            }

            return seqNumOut;
        }
    }

    public static final class AckNum
    {
        /**
         * The acknowledgment number occupies header bits 15 down to 4.
         */
        public static final int FIELD_MSB_INDEX = SeqNum.FIELD_MSB_INDEX - SeqNum.FIELD_LENGTH_BITS;

        public final static int MAX_VALUE = 4095;

        public static final int FIELD_LENGTH_BITS = 12;
    }

    public static final class Checksum
    {
        /**
         * With MSB index 3, the checksum takes the four lowest header bits and MAX_VALUE is 15.
         */
        public static final int FIELD_MSB_INDEX = AckNum.FIELD_MSB_INDEX - AckNum.FIELD_LENGTH_BITS;

        public static final int FIELD_LENGTH_BITS = FIELD_MSB_INDEX + 1;

        public final static int MAX_VALUE = (1 << FIELD_LENGTH_BITS) - 1;
    }

    /**
     * The wire image, whose length is fixed at construction and kept by setPayloadAndOptions.
     */
    public byte[] buffer;
    public static final int PACKET_STATE_IDLE = 0;
    public static final int PACKET_STATE_PENDING = 1;
    public static final int PACKET_STATE_ACTIVE = 2;

    public int interval() {
        return this.m_interval;
    }

    public Packet setInterval(int value) {
        this.m_interval = value;
        return this;
    }

    public int intervals() {
        return this.m_intervals;
    }

    public Packet setIntervals(int value) {
        this.m_intervals = value;
        return this;
    }

    public int retryCount() {
        return this.m_retryCount;
    }

    public Packet setRetryCount(int value) {
        this.m_retryCount = value;
        return this;
    }

    public boolean ackFlag() {
        return Bits.testFlag64(header(), AckFlag.FIELD_MSB_INDEX);
    }

    public int ackNum() {
        return Bits.U32(Bits.getBits64(header(), AckNum.FIELD_MSB_INDEX, AckNum.FIELD_LENGTH_BITS));
    }

    public int checksum() {
        return Bits.U32(Bits.getBits64(header(), Checksum.FIELD_MSB_INDEX, Checksum.FIELD_LENGTH_BITS));
    }

    /**
     * The field is zeroed before the CRC runs, so the stored value never feeds its own computation
     * and a receiver can repeat it by zeroing the same bits. Only the low four CRC bits are kept:
     * a CRC of 0x1A2B stores 0xB.
     */
    public void updateChecksum()
    {
        int checksum;

        // compute CRC 16 CCITT over the buffer with a zeroed checksum field and assign it to the checksum field.
        checksum = 0;
        setHeader(Bits.setBits64(header(), checksum, Checksum.FIELD_MSB_INDEX, Checksum.FIELD_LENGTH_BITS));
        checksum = CRC.CRC16_CCITT(this.buffer);
        checksum = checksum & Checksum.MAX_VALUE;
        setHeader(Bits.setBits64(header(), checksum, Checksum.FIELD_MSB_INDEX, Checksum.FIELD_LENGTH_BITS));
    }

    /**
     * Computes what updateChecksum would store, then writes the saved value back, so the buffer
     * ends unchanged.
     */
    public int computedChecksum()
    {
        int original = checksum();

        // note 'updateChecksum' not called. this method computes checksum of
        // header already in memory and restores the stored checksum afterwards.

        int header;
        int checksum;

        header = 0;
        setHeader(Bits.setBits64(header(), header, Checksum.FIELD_MSB_INDEX, Checksum.FIELD_LENGTH_BITS));
        checksum = CRC.CRC16_CCITT(this.buffer);
        checksum = checksum & Checksum.MAX_VALUE;

        header = original;
        setHeader(Bits.setBits64(header(), header, Checksum.FIELD_MSB_INDEX, Checksum.FIELD_LENGTH_BITS));

        return checksum;
    }

    /**
     * Header setters do not refresh the checksum, so this can return false after one runs until
     * updateChecksum is called.
     */
    public boolean verifyChecksum()
    {
        // note 'updateChecksum' not called. this method computes checksum of
        // header already in memory and compares it with the stored checksum.

        int original = checksum();
        int header;
        int checksum;

        // APPLY MASK
        header = 0;
        setHeader(Bits.setBits64(header(), header, Checksum.FIELD_MSB_INDEX, Checksum.FIELD_LENGTH_BITS));
        checksum = CRC.CRC16_CCITT(this.buffer);
        checksum = checksum & Checksum.MAX_VALUE;

        // REMOVE MASK
        header = original;
        setHeader(Bits.setBits64(header(), header, Checksum.FIELD_MSB_INDEX, Checksum.FIELD_LENGTH_BITS));

        return original == checksum;
    }

    public Packet(final int len) { this(len, null, 0, 0); }

    /**
     * Size above len throws IllegalArgumentException. Null or empty data, or size 0, leave the
     * buffer zeroed. The final updateChecksum replaces any checksum bits that came in with a
     * copied header.
     */
    public Packet(final int len, final byte[] data, final int start, final int size)
    {
        if (size > len) {
            throw new IllegalArgumentException(String.format(Locale.ROOT, "Argument len=%d must be <sz=%d", size, len));
        } else {
            this.buffer = new byte[len];
            if (null != data && data.length > 0 && size > 0) {
                Bits.copyBytes(this.buffer, 0, data, start, size);
            }
            this.m_state = PACKET_STATE_IDLE;
            this.m_time  = 0L;
            this.m_due   = 0L;
            this.m_transmissions = 0;
            this.m_retryCount = 2;
            this.updateChecksum();
        }
    }

    /**
     * Carries over the bytes, origin, time, transmissions and state. Due, retry count and
     * intervals stay at the constructor values: 0, 2 and 0.
     */
    @Override
    public Packet clone() {

        final Packet copy = new Packet(this.buffer.length);
        Bits.copyBytes(copy.buffer, 0, this.buffer, 0, this.buffer.length);
        copy.m_origin = this.m_origin;
        copy.m_time = this.m_time;
        copy.m_transmissions = this.m_transmissions;
        copy.m_state = this.m_state;
        return copy;
    }

    public int transmissions() {
        return this.m_transmissions;
    }

    /**
     * Equality and hashCode consider only the buffer bytes, so packets that differ just in state,
     * times or origin compare equal.
     */
    @Override
    public boolean equals(final Object obj) {

        if (obj == null || !(obj instanceof Packet)) {
            return false;
        }

        final Packet other = (Packet)obj;
        if (this.buffer.length != other.buffer.length) {

            return false;
        } else {
            for (int i = 0; i < this.buffer.length; ++i) {
                if (this.buffer[i] != other.buffer[i]) {

                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.buffer);
    }


    public boolean finFlag() {
        return Bits.testFlag64(header(), FinFlag.FIELD_MSB_INDEX);
    }

    public boolean hasOptions() {
        return Bits.testFlag64(header(), Options.FIELD_MSB_INDEX);
    }

    /**
     * Reads buffer bytes 0-3 through Bits.getBytes64. Every flag and number getter extracts its
     * bits from this value.
     */
    public long header() {
        return Bits.getBytes64(this.buffer, 0, Packet.Header.FIELD_LENGTH_BITS / 8);
    }

    /**
     * Returns null when there are no options. With a two-byte length, the first length byte is
     * included, because optionsLength counts it.
     */
    public byte[] options() {

        final int options_count = this.optionsLength();
        if (options_count > 0) {
            return Arrays.copyOfRange(this.buffer, Packet.Header.FIELD_LENGTH_BITS / 8, Packet.Header.FIELD_LENGTH_BITS / 8 + options_count);
        }
        return null;
    }

    /**
     * From byte 4, each byte with its top bit set counts as an option, and the first byte with it
     * clear ends the run without being counted. Example: 0x81 0x82 0x05 after the header gives 2.
     */
    public int optionsLength()
    {
        if (hasOptions()) {
            // scan until first byte with msb set to zero.
            for (int i = Packet.Header.FIELD_LENGTH_BITS / 8; i < this.buffer.length; ++i) {
                if ((Bits.I8(this.buffer[i]) & 0x80) == 0) { // finds first byte with MSB == 0
                    return i - Packet.Header.FIELD_LENGTH_BITS / 8;
                }
            }
            // Every byte after the header has its top bit set, so there is no length indicator.
            throw new IllegalStateException("Unterminated message options");
        }
        return 0;
    }

    public String origin() {
        return this.m_origin;
    }

    @SuppressWarnings("MagicConstant")
    public byte[] payload() {

        // Returns null rather than an empty array when the length is 0.
        final int pdu_count = this.payloadLength();
        if (pdu_count < 1) {
            return null;
        }
        return Arrays.copyOfRange(this.buffer, this.payloadIndex(), this.payloadIndex() + pdu_count);
    }

    public int payloadIndex() {
        return payloadOffset();
    }

    public int payloadLength() {

        int result;

        // The byte right after the options is the length indicator: one byte below 96. From 96 up
        // PayloadLengthEncoding writes two bytes, and the first, with its top bit set, was counted
        // as an option, so a value of 0x60 or more is the second byte of the two.
        if (hasOptions()) {
            int options_count = optionsLength();
            int options_length = Packet.Header.FIELD_LENGTH_BITS / 8 + options_count;
            // the byte after the options holds the payload length.
            result = Bits.I8(this.buffer[options_length]);
            if (result >= 0x60) {
                // Example: bytes 0x83 then 0x68 give ((3 << 5) | 8) + 96 = 200.
                result = (((Bits.I8(this.buffer[options_length - 1]) & 0x7f) << 5) | (result & 0x1f)) + 96;
            }
            return result;

        } else {
            // There is no length indicator here, so trailing zero padding counts as payload too.
            return this.buffer.length - (Packet.Header.FIELD_LENGTH_BITS / 8);
        }
    }

    /**
     * With a two-byte length, optionsLength already counted the first length byte, so adding 1
     * still lands past both. Example: two options and a one-byte length give 4 + 2 + 1 = 7.
     */
    public int payloadOffset() {
        return Packet.Header.FIELD_LENGTH_BITS / 8 + optionsLength() + (hasOptions() ? 1 : 0);
    }

    /**
     * Origin, due and retry count keep their values, and the checksum is not recomputed.
     */
    public Packet reset()
    {
        Bits.setBytesToZero(this.buffer, 0, this.buffer.length);
        this.m_state = PACKET_STATE_IDLE;
        this.m_time  = 0L;
        this.m_transmissions = 0;
        this.m_interval = 0;
        this.m_intervals = 0;
        return this;
    }

    public int seqNum() {
        return Bits.U32(Bits.getBits64(header(), SeqNum.FIELD_MSB_INDEX, SeqNum.FIELD_LENGTH_BITS));
    }

    public Packet setAckFlag(boolean value)
    {
        setHeader(Bits.setFlag64(header(), value, AckFlag.FIELD_MSB_INDEX));
        return this;
    }

    public Packet setAckNum(int value) {
        setHeader(Bits.setBits64(header(), value, AckNum.FIELD_MSB_INDEX, AckNum.FIELD_LENGTH_BITS));
        return this;
    }

    public Packet setTransmissions(int value) {
        this.m_transmissions = value;
        return this;
    }

    public Packet setFinFlag(boolean value)
    {
        setHeader(Bits.setFlag64(header(), value, FinFlag.FIELD_MSB_INDEX));
        return this;
    }

    /**
     * Writes value into bytes 0-3 through Bits.setBytes64. Neither this nor the flag and number
     * setters recompute the checksum, so call updateChecksum after the last header change.
     */
    public Packet setHeader(long value) {
        Bits.setBytes64(value, this.buffer, 0, Packet.Header.FIELD_LENGTH_BITS / 8);
        return this;
    }

    public Packet setOrigin(String value)
    {
        this.m_origin = value;
        return this;
    }

    /**
     * Option bytes need their top bit set, since optionsLength stops at the first byte without it.
     */
    public Packet setPayloadAndOptions(byte[] payload, boolean addLength, byte[] options)
    {
        int payloadSize = 0;
        // An empty array acts like null: it writes nothing and does not by itself force a length
        // indicator.
        if (null != payload && payload.length == 0) {
            payload = null;
        }
        if (null != payload) {
            payloadSize = payload.length;
        }

        int optionsSize = 0;
        if (null != options && options.length == 0) {
            options = null;
        }
        if (null != options) {
            optionsSize = options.length;
        }

        boolean emitLength = false;
        // Options force a length indicator, because readers find the end of the options only at
        // that terminating byte.
        if (addLength || options != null) {
            emitLength = true;
        }

        // The new buffer is built aside and assigned at the end, so an
        // ArrayIndexOutOfBoundsException from an oversized payload or options leaves the packet's
        // old bytes in place.
        byte[] newBuffer = new byte[this.buffer.length];
        long header = header();
        header = Bits.setFlag64(header, emitLength, Options.FIELD_MSB_INDEX);
        Bits.setBytes64(header, newBuffer, 0, Header.FIELD_LENGTH_BITS / 8);
        if (options != null) {
            for(int i = 0; i < options.length; ++i) {
                newBuffer[Header.FIELD_LENGTH_BITS / 8 + i] = options[i];
            }
        }

        // Without a length indicator, the options flag is cleared and the payload starts right
        // after the header.
        int payloadLengthIndex = Header.FIELD_LENGTH_BITS / 8 + optionsSize;
        int payloadIndex = payloadLengthIndex;
        if (emitLength) {
            // length must NOT account for length byte itself.
            int encoded = PayloadLengthEncoding.encode(payload != null ? payload.length : 0);
            int size = 1;
            if (encoded >= 0x60) { // encoded values from 0x60 up take two bytes
                size = 2;
            }
            Bits.setBytes(encoded, newBuffer, payloadLengthIndex, size);
            payloadIndex += size;
        }
        if (payload != null) {
            for(int i = 0; i < payloadSize; ++i) {
                newBuffer[payloadIndex + i] = payload[i];
            }
        }
        for (int i = payloadIndex + payloadSize; i < this.buffer.length; ++i) {
            newBuffer[i] = 0x00;
        }

        // The checksum has to follow the swap, since it covers the new bytes.
        this.buffer = newBuffer;
        updateChecksum();
        return this;
    }


    /**
     * Step the value with SeqNum.increment to keep it clear of 0 and 4095, which toJSON labels
     * specially.
     */
    public Packet setSeqNum(int value)
    {
        setHeader(Bits.setBits64(header(), value, SeqNum.FIELD_MSB_INDEX, SeqNum.FIELD_LENGTH_BITS));
        return this;
    }

    public Packet setState(int value) {
        this.m_state = value;
        return this;
    }

    public Packet setSynFlag(boolean value)
    {
        setHeader(Bits.setFlag64(header(), value, SynFlag.FIELD_MSB_INDEX));
        return this;
    }

    public Packet setTime(long value)
    {
        this.m_time = value;
        return this;
    }

    public int state() {
        return this.m_state;
    }

    public boolean synFlag() {
        return Bits.testFlag64(header(), SynFlag.FIELD_MSB_INDEX);
    }

    public long time() {
        return this.m_time;
    }

    public long due() {
        return this.m_due;
    }

    public Packet setDue(long value) {
        this.m_due = value;
        return this;
    }

    public boolean opt() {
        return hasOptions();
    }

    @Override
    public String toString() {
        return this.toString(false);
    }

    /**
     * Passes indent 2 when format is true and 0 otherwise, using the DEFAULT schema.
     */
    public String toString(boolean format)
    {
        JSONObject json = this.toJSON(Message.JsonSchema.DEFAULT);
        String output = json.toString(format ? 2 : 0);
        return output;
    }

    public JSONObject toJSON(final Message.JsonSchema schema)
    {
        return toJSON(new JSONObject(), schema);
    }

    /**
     * Adds fields to the supplied object only for WIRELESS_PROTOCOL_L0; any other schema gets the
     * object back untouched.
     */
    public JSONObject toJSON(final JSONObject json, final Message.JsonSchema schema)
    {
        if (schema == Message.JsonSchema.WIRELESS_PROTOCOL_L0)
        {
            json.put("header", this.header(), String.format(Locale.ROOT, "0x%08x", this.header()));
            if (this.interval() > 0 && this.intervals() > 0) {
                json.put("interval", String.format(Locale.ROOT, "%d of %d", this.interval(), this.intervals()));
            }
            // The first transmission is not a retry: 3 transmissions with a retry count of 2 read
            // "2 of 2".
            if (this.transmissions() > 1) {
                json.put("retry", String.format(Locale.ROOT, "%d of %d", this.transmissions() - 1, this.retryCount()));
            }
            json.put("opt", hasOptions());
            json.put("syn", synFlag());
            json.put("fin", finFlag());
            json.put("ack", ackFlag());
            if (seqNum() == SeqNum.UNDEFINED) {
                json.put("seqNum", seqNum(), "undefined");
            } else if (seqNum() == SeqNum.ACK_ONLY) {
                json.put("seqNum", seqNum(), "ACK-only");
            } else {
                json.put("seqNum", seqNum());
            }
            // The ack number uses the same sentinels as the sequence number: 4095 for undefined
            // and 0 for ACK-only.
            if (ackNum() == AckNum.MAX_VALUE) {
                json.put("ackNum", ackNum(), "undefined");
            } else if (ackNum() == SeqNum.ACK_ONLY) {
                json.put("ackNum", ackNum(), "ACK-only");
            } else {
                json.put("ackNum", ackNum());
            }
            json.put("checksum", checksum());

            int options_length = -1;
            int payload_length = -1;

            // scan from offset to end of data looking for a byte with msb clear
            // whose value equals the count of bytes after it: that byte is the
            // payload length and the bytes before it are the options.
            if (this.hasOptions()) {
                // Unlike payloadLength, this accepts only a one-byte length equal to the bytes
                // left after it, so the payload must reach the buffer end. Example: length 10 with
                // 0x81 0x82 0x03 after the header matches at byte 6, giving 2 option bytes and 3
                // payload bytes.
                for (int k = Packet.Header.FIELD_LENGTH_BITS / 8; k < this.buffer.length; ++k)
                {
                    byte maybePayloadLength = Bits.U8( this.buffer[k] );

                    if ((maybePayloadLength & 0x80) == 0) {
                        int remaining = this.buffer.length - k - 1;
                        if (maybePayloadLength == remaining) {
                            options_length = k - 4;
                            payload_length = remaining;
                            break;
                        }
                    }
                }
            }

            // With no match, or an empty part, everything after the header is shown as payload,
            // option bytes included.
            if (options_length > 0 && payload_length > 0) {
                json.put("options", Bits.encode(this.buffer, Packet.Header.FIELD_LENGTH_BITS / 8, options_length));
                json.put("payload", Bits.encode(this.buffer, Packet.Header.FIELD_LENGTH_BITS / 8 + options_length + 1, payload_length));
            } else {
                int buffer_k = Packet.Header.FIELD_LENGTH_BITS / 8;
                json.put("payload", Bits.encode(this.buffer, buffer_k, this.buffer.length - buffer_k));
            }

            if (!Strings.isNullOrWhiteSpace(this.origin())) {
                json.put("origin", this.origin());
            }
            // Times are printed only when positive, through Dates.Formats.SHORT_TIME.
            if (this.time() > 0) {
                json.put("sent", Dates.Formats.SHORT_TIME.format( new Date( this.time() ) ) );
            }
            if (this.due() > 0) {
                json.put("due", Dates.Formats.SHORT_TIME.format( new Date( this.due() ) ) );
            }
            
            return json;
        }

        return json;
    }
}
