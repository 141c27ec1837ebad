/*
 * Holds the thirteen header fields of an NTP packet and converts them to and from the 48-byte wire
 * form, a JSON object and millisecond Unix-epoch times. The nested Configurator runs a client
 * exchange of several samples. pull issues a request stamped with the current time and remembers
 * that time in prev. push checks the reply against prev and sanity bounds, records the per-sample
 * delay and offset, and clears prev so the next pull can send. cancel ends the run early with a
 * reason. respond builds a server reply to a request.
 */
package com.fendevio.core;

import java.util.Locale;

/**
 * A class for interpreting NTP protocol messages.
 */
public class NTP implements Cloneable {
    /**
     * These defaults matter only for the no-argument constructor, which pull and clone use. The
     * JSON and byte-array constructors overwrite every field.
     */
    private int LI = 0;
    private int VN = 4;
    private int Mode = 5;
    private int Stratum = 15;
    private int Poll = 4;
    private int Precision = -10;
    private int Root_Delay = 0;
    private int Root_Dispersion = 0;
    private int Reference_Identifier = 0x7F000001;
    private long Reference_Timecode = 0L;
    private long Origin_Timecode = 0L;
    private long Receive_Timecode = 0L;
    private long Transmit_Timecode = 0L;

    public static final long JAVASCRIPT_TIME_EPOCH_IN_NTP_TIME = 2208988800L; // 1970-01-01 00:00:00 UTC in NTP seconds (counted from 1900-01-01 00:00:00 UTC)

    /**
     * Packs whole seconds since 1900 into the upper 32 bits and the fraction of a second into the
     * lower 32 bits. For example, 1500 ms gives seconds 2208988801 and fraction floor(500 × 2^32 /
     * 1000) = 0x80000000.
     */
    public static long ntpTimeFromJavaScriptTime(long javaScriptTime) {
        long seconds = javaScriptTime / 1000;
        long milliseconds = (javaScriptTime % 1000);
        long fraction = (long)Math.floor((double)milliseconds * Math.pow(2, 32) / 1000d);
        // Seconds are masked to 32 bits, so the value wraps once the count passes 2^32 seconds
        // after 1900.
        return (fraction & 0xFFFFFFFFL) | (((seconds + JAVASCRIPT_TIME_EPOCH_IN_NTP_TIME) & 0xFFFFFFFFL) << 32);
    }

    /**
     * Reads the seconds as an unsigned 32-bit value and rounds the fraction to the nearest
     * millisecond, so 0x80000000 gives 500. For non-negative input, rounding undoes the floor in
     * ntpTimeFromJavaScriptTime, so whole milliseconds round-trip exactly.
     */
    public static long ntpTimeToJavaScriptTime(long ntpTime) {
        long seconds = ((ntpTime >> 32) & 0xFFFFFFFFL);
        long fraction = (ntpTime & 0xFFFFFFFFL);
        return (seconds - JAVASCRIPT_TIME_EPOCH_IN_NTP_TIME) * 1000 + Math.round((double)fraction / Math.pow(2, 32) * 1000d);
    }

    public NTP() {
    }

    /**
     * Reads the same keys that toJSON writes, so toJSON output can be read back.
     */
    public NTP(JSONObject json) {
            LI = Numbers.parseInt(json.get("leap"));
            VN = Numbers.parseInt(json.get("version"));
            Mode = Numbers.parseInt(json.get("mode"));
            Stratum = Numbers.parseInt(json.get("stratum"));
            Poll = Numbers.parseInt(json.get("poll"));
            Precision = Numbers.parseInt(json.get("precision"));
            Root_Delay = Numbers.parseInt(json.get("rootdelay"));
            Root_Dispersion = Numbers.parseInt(json.get("rootdisp"));
            Reference_Identifier = Numbers.parseInt(json.get("refid"));
            Reference_Timecode = Numbers.parseLong(json.get("reftime"));
            Origin_Timecode = Numbers.parseLong(json.get("org"));
            Receive_Timecode = Numbers.parseLong(json.get("rec"));
            Transmit_Timecode = Numbers.parseLong(json.get("xmt"));
    }

    /**
     * The offsets match those written by getBytes: the flags word at 0, root delay at 4, root
     * dispersion at 8, the reference identifier at 12, then 8-byte timestamps at 16, 24, 32 and
     * 40.
     */
    public NTP(byte[] data) {
            int flags = Bits.getBytes(data, 0, 4);
            LI = Bits.getBits(flags,  1, 2); // bits[0-1]:  leap indicator
            VN = Bits.getBits(flags,  4, 3); // bits[2-4]:  version number
            Mode = Bits.getBits(flags,  7, 3); // bits[5-7]:  mode
            Stratum = Bits.getBits(flags, 15, 8); // bits[8-15]:  stratum
            Poll = Bits.getBits(flags, 23, 8); // bits[16-23]: poll
            Precision = Bits.getSignedBits(flags, 31, 8); // bits[24-31]: precision
            Root_Delay = Bits.getBytes(data,  4, 4); // bits[32-63]: root delay
            Root_Dispersion = Bits.getBytes(data,  8, 4); // bits[64-95]: root dispersion
            Reference_Identifier = Bits.getBytes(data, 12, 4); // bits[96-127]:  reference identifier
            Reference_Timecode = Bits.getBytes64(data, 16, 8); // bits[128-191]: reference timestamp
            Origin_Timecode = Bits.getBytes64(data, 24, 8); // bits[192-255]: originate timestamp
            Receive_Timecode = Bits.getBytes64(data, 32, 8); // bits[256-319]: received timestamp
            Transmit_Timecode = Bits.getBytes64(data, 40, 8); // bits[320-383]: transmit timestamp
    }

    /**
     * Builds a fresh instance and copies every field instead of calling Object.clone. A new field
     * must be added here, in both constructors, in getBytes and in toJSON.
     */
    @Override
    public NTP clone() {
        NTP that = new NTP();
        that.LI = LI;
        that.VN = VN;
        that.Mode = Mode;
        that.Stratum = Stratum;
        that.Poll = Poll;
        that.Precision = Precision;
        that.Root_Delay = Root_Delay;
        that.Root_Dispersion = Root_Dispersion;
        that.Reference_Identifier = Reference_Identifier;
        that.Reference_Timecode = Reference_Timecode;
        that.Origin_Timecode = Origin_Timecode;
        that.Receive_Timecode = Receive_Timecode;
        that.Transmit_Timecode = Transmit_Timecode;
        return that;
    }

    public int leap() {
        return this.LI;
    }

    /**
     * Setters store values without checks and return this, so calls can be chained as respond
     * does.
     */
    public NTP setLeap(int value) {
        this.LI = value;
        return this;
    }

    public int version() {
        return this.VN;
    }

    public NTP setVersion(int value) {
        this.VN = value;
        return this;
    }

    public int mode() {
        return this.Mode;
    }

    public NTP setMode(int value) {
        this.Mode = value;
        return this;
    }

    public int stratum() {
        return this.Stratum;
    }

    public NTP setStratum(int value) {
        this.Stratum = value;
        return this;
    }

    public int poll() {
        return this.Poll;
    }

    public NTP setPoll(int value) {
        this.Poll = value;
        return this;
    }

    public int precision() {
        return this.Precision;
    }

    public NTP setPrecision(int value) {
        this.Precision = value;
        return this;
    }

    public int rootdelay() {
        return this.Root_Delay;
    }

    public NTP setRootdelay(int value) {
        this.Root_Delay = value;
        return this;
    }

    public int rootdisp() {
        return this.Root_Dispersion;
    }

    public NTP setRootdisp(int value) {
        this.Root_Dispersion = value;
        return this;
    }

    public int refid() {
        return this.Reference_Identifier;
    }

    public NTP setRefid(int value) {
        this.Reference_Identifier = value;
        return this;
    }

    public long reftime() {
        return this.Reference_Timecode;
    }

    public NTP setReftimestamp(long timestamp) {
        this.Reference_Timecode = timestamp;
        return this;
    }

    public long org() {
        return this.Origin_Timecode;
    }

    public NTP setOrg(long value) {
        this.Origin_Timecode = value;
        return this;
    }

    public long rec() {
        return this.Receive_Timecode;
    }

    public NTP setRec(long value) {
        this.Receive_Timecode = value;
        return this;
    }

    public long xmt() {
        return this.Transmit_Timecode;
    }

    public NTP setXmt(long value) {
        this.Transmit_Timecode = value;
        return this;
    }

    public byte[] getBytes() {
        byte[] data = new byte[48];

        {
            // LI, VN, Mode and Stratum are shifted without masking, so they must already fit in 2,
            // 3, 3 and 8 bits. Otherwise they overlap the next field.
            int flags = LI | (VN << 2) | (Mode << 5) | (Stratum << 8) | (Bits.U8(Poll) << 16) | (Bits.U8(Precision) << 24);
            Bits.setBytes(flags, data, 0, 4);
        }

        Bits.setBytes(Root_Delay, data, 4, 4);
        Bits.setBytes(Root_Dispersion, data, 8, 4);
        Bits.setBytes(Reference_Identifier, data, 12, 4);

        Bits.setBytes64(Reference_Timecode, data, 16, 8);
        Bits.setBytes64(Origin_Timecode, data, 24, 8);
        Bits.setBytes64(Receive_Timecode, data, 32, 8);
        Bits.setBytes64(Transmit_Timecode, data, 40, 8);
        return data;
    }

    public JSONObject toJSON() {
        return toJSON(new JSONObject());
    }

    /**
     * Writes into the given object and returns it, so fields can be added to an object the caller
     * already holds.
     */
    public JSONObject toJSON(JSONObject json) {
        json.put("leap", LI);
        json.put("version", VN);
        json.put("mode", Mode);
        json.put("stratum", Stratum);
        json.put("poll", Poll);
        json.put("precision", Precision);
        json.put("rootdelay", Root_Delay);
        json.put("rootdisp", Root_Dispersion);
        json.put("refid", Reference_Identifier);
        json.put("reftime", Reference_Timecode);
        json.put("org", Origin_Timecode);
        json.put("rec",Receive_Timecode);
        json.put("xmt", Transmit_Timecode);
        return json;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    /**
     * Runs a fixed number of request/response rounds, one request at a time, and keeps running
     * averages of round-trip delay and clock offset in milliseconds.
     */
    public static class Configurator implements Cloneable {
        /**
         * Maximum time before automatically cancelling an NTP request.
         */
        public static final int AUTO_CANCEL_TIMEOUT_MILLIS = 4000;

        /**
         * Maximum stratum.
         */
        public static final int FURTHEST_STRATUM = 15;

        /**
         * Minimum packet.rec timestamp accepted in theta/delta time estimations.
         */
        public static final long SANITY_CHECK_MIN_REC_TIMESTAMP = 1420070400000L; // 2015-01-01 00:00:00 UTC

        /**
         * Maximum packet.xmt timestamp accepted in theta/delta time estimations.
         */
        public static final long SANITY_CHECK_MAX_XMT_TIMESTAMP = 2085436800000L; // 2036-01-31 00:00:00 UTC

        /**
         * Default number of samples to perform when determining the time delta and synchronization offset.
         */
        public static final int DEFAULT_SAMPLE_COUNT = 7;

        /**
         * Default asymmetry factor for calculating the WAN latency.
         */
        public static final double DEFAULT_ASYMMETRY = 1d;

        /**
         * Stamped on outgoing requests; each accepted reply must report a strictly lower stratum.
         */
        private final int stratum;
        /**
         * The run is finished when count reaches this value. With 0 it is finished at once and
         * pull never produces a packet.
         */
        private final int samples;
        private final double asymmetry; // Ratio of forward to return latencies.
        private double[] thetas = null; // Per-sample estimates of the clock offset theta.
        private double[] deltas = null; // The round-trip delay delta is defined as the elapsed time less elapsed time at the server.
        private double theta;
        private double delta;
        /**
         * Number of accepted samples. It also indexes the next free slot in thetas and deltas.
         */
        private int count;
        /**
         * Millisecond time of the outstanding request, or 0 when none is outstanding.
         */
        private long prev;
        private String cancellation; // Reason for cancelling all operations as a result of a critical error.

        public Configurator(int stratum, int samples, double asymmetry) {
            this.stratum = stratum;
            this.samples = samples;
            this.asymmetry = asymmetry;
            this.theta = 0d;
            this.delta = 0d;
            this.count = 0;
            this.prev = 0L;
        }

        public Configurator(int stratum) {
            this(stratum, DEFAULT_SAMPLE_COUNT, DEFAULT_ASYMMETRY);
        }

        public Configurator() {
            this(NTP.Configurator.FURTHEST_STRATUM, DEFAULT_SAMPLE_COUNT, DEFAULT_ASYMMETRY);
        }

        public int stratum() {
            return this.stratum;
        }

        /**
         * Returns a new request only when none is outstanding and samples remain. It returns null
         * while waiting, and cancels once now passes prev + 4000. For example, pull(1000) sends,
         * pull(5000) returns null, and pull(5001) cancels.
         */
        public NTP pull(long now) {
            if (this.count < this.samples) {
                if (this.prev <= 0L || now <= this.prev + AUTO_CANCEL_TIMEOUT_MILLIS) {
                    if (this.prev == 0L) {
                        this.prev = now;
                        NTP packet = new NTP();
                        packet.setStratum(this.stratum);
                        // Org and xmt carry the same send time. respond copies xmt into the
                        // reply's org, which push then compares with prev.
                        packet.setOrg(NTP.ntpTimeFromJavaScriptTime(now));
                        packet.setXmt(packet.org());
                        return packet;
                    }
                } else { // Failed to receive response packet within preset maximum latency:
                    cancel(String.format(Locale.ROOT, "Failed to receive a response within %d ms", AUTO_CANCEL_TIMEOUT_MILLIS));
                }
            }
            return null;
        }

        /**
         * Returns false only when a reply fails the sanity check, which also cancels the run.
         * After the run is finished or cancelled, replies are ignored and true is returned.
         */
        public boolean push(NTP packet, long now) {
            if (this.count < this.samples) {
                long org = NTP.ntpTimeToJavaScriptTime(packet.org());
                long rec = NTP.ntpTimeToJavaScriptTime(packet.rec());
                long xmt = NTP.ntpTimeToJavaScriptTime(packet.xmt());
                // Org is compared with prev in milliseconds. Because prev is reset after each
                // accepted reply, a repeated copy of that reply fails here. The message reports
                // the first failing condition, tested in the same order as the check.
                if (!(org == this.prev && packet.stratum() < this.stratum && xmt >= rec && rec >= SANITY_CHECK_MIN_REC_TIMESTAMP && xmt <= SANITY_CHECK_MAX_XMT_TIMESTAMP)) {
                    cancel((org != this.prev)
                    ? String.format(Locale.ROOT, "NTP sanity check failed: out-of-order or duplicate packet detected: ntp.org was 0x%016x (%d, %s) but expected 0x%016x (%d, %s)",
                    packet.org(), org, Dates.toString(org), NTP.ntpTimeFromJavaScriptTime(this.prev), this.prev, Dates.toString(this.prev))
                    : (packet.stratum() >= this.stratum)
                    ? String.format(Locale.ROOT, "NTP sanity check failed: remote clock that generated response is not any better than local clock: ntp.stratum was %d but expected < %d", packet.stratum(), this.stratum)
                    : (xmt < rec)
                    ? String.format(Locale.ROOT, "NTP sanity check failed: ntp.xmt was 0x%016x (%d, %s) but needs to be no earlier than ntp.rec 0x%016x (%d, %s)", packet.xmt(), xmt, Dates.toString(xmt), packet.rec(), rec, Dates.toString(rec))
                    : (rec < SANITY_CHECK_MIN_REC_TIMESTAMP)
                    ? String.format(Locale.ROOT, "NTP sanity check failed: ntp.rec was 0x%016x (%d, %s) but needs to be at least 0x%016x (%d, %s)", packet.rec(), rec, Dates.toString(rec), NTP.ntpTimeFromJavaScriptTime(SANITY_CHECK_MIN_REC_TIMESTAMP), SANITY_CHECK_MIN_REC_TIMESTAMP, Dates.toString(SANITY_CHECK_MIN_REC_TIMESTAMP))
                    : String.format(Locale.ROOT, "NTP sanity check failed: ntp.xmt was 0x%016x (%d, %s) but needs no more than 0x%016x (%d, %s)", packet.xmt(), xmt, Dates.toString(xmt), NTP.ntpTimeFromJavaScriptTime(SANITY_CHECK_MAX_XMT_TIMESTAMP), SANITY_CHECK_MAX_XMT_TIMESTAMP, Dates.toString(SANITY_CHECK_MAX_XMT_TIMESTAMP)));
                    return false;
                } else {
                    if (this.thetas == null)
                        this.thetas = new double[this.samples];
                    if (this.deltas == null)
                        this.deltas = new double[this.samples];
                    // Delay is the elapsed client time minus the server's holding time. For org
                    // 1000, rec 1060, xmt 1070 and now 1100, that is 100 − 10 = 90.
                    this.deltas[this.count] = ((double)now - org - (xmt - rec));
                    // With asymmetry 1 this is ((rec − org) + (xmt − now)) / 2. With the numbers
                    // above, (60 + (−30)) / 2 = 15.
                    this.thetas[this.count] = (packet.stratum() < this.stratum) ? (.5d * this.asymmetry * (rec - org) + (.5d / this.asymmetry) * (xmt - now)) : 0d;
                    // Count is incremented before it is passed, so the new sample is included in
                    // the averages.
                    this.delta = Numbers.average(this.deltas, 0, ++this.count); // Round-trip delay is the average over all samples so far.
                    this.theta = Numbers.average(this.thetas, 0, this.count); // Synchronization offset theta is the average over all samples so far.
                    // Clearing prev lets the next pull send a new request.
                    this.prev = 0L;
                }
            }
            return true;
        }

        public double theta() {
            return this.theta;
        }

        public double delta() {
            return this.delta;
        }

        @Override
        public Configurator clone() {
        Configurator that = new Configurator(this.stratum, this.samples, this.asymmetry);
        that.theta = this.theta;
        that.delta = this.delta;
        // The sample arrays are copied, so samples recorded in the clone never change this
        // instance.
        that.thetas = (this.thetas == null) ? null : this.thetas.clone();
        that.deltas = (this.deltas == null) ? null : this.deltas.clone();
        that.count = this.count;
        that.prev = this.prev;
        that.cancellation = this.cancellation;
        return that;
    }

        /**
         * Also true after cancel, which sets count to samples; use cancelled() to tell the two
         * apart.
         */
        public boolean finished() {
            return (this.count==this.samples);
        }

        /**
         * A non-blank reason is required because cancelled() detects cancellation by a non-blank
         * reason. Setting count to samples stops pull from sending and makes push ignore later
         * replies.
         */
        public void cancel(String reason) {
            if (Strings.isNullOrWhiteSpace(reason))
                throw new IllegalArgumentException("Must provide a reason for cancellation.");
            this.count = this.samples;
            this.prev = 0L;
            this.cancellation = reason;
        }

        public boolean cancelled() {
            return !Strings.isNullOrWhiteSpace(this.cancellation);
        }

        public String reason() {
            return this.cancellation;
        }

        /**
         * Copies the request, sets this side's stratum, moves the request's xmt into org, and sets
         * both rec and xmt to now. Because rec equals xmt, the xmt ≥ rec check in push passes.
         */
        public static NTP respond(NTP packet, int myStratum, long now) {
            return packet.clone().setStratum(myStratum).setOrg(packet.xmt()).setRec(NTP.ntpTimeFromJavaScriptTime(now)).setXmt(NTP.ntpTimeFromJavaScriptTime(now));
        }

        @Override
        public String toString() {
            // Cancellation is tested first because a cancelled run also reports finished.
            if (cancelled())
                return String.format(Locale.ROOT, "cancelled: %s", reason());
            else if (finished())
                return String.format(Locale.ROOT, "finished: theta = %s ms, delta = %s ms", Numbers.toString(this.theta()), Numbers.toString(this.delta()));
            else
                return String.format(Locale.ROOT, "in progress; got %d of %d samples, estimated theta = %s ms, delta = %s ms", this.count, this.samples, Numbers.toString(this.theta()), Numbers.toString(this.delta()));
        }

    }
}
