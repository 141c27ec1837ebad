/*
 * Provides the shared base for concrete network layers: packet pacing settings, optional simulated
 * packet loss, event fan-out to listeners and a background packet timer.
 * networkLayerShouldConfigureCommonOptions replaces the PacketCharacteristics from an Options map
 * and appends NetworkProblem instances. The simulate methods then apply those problems, in order,
 * to each packet passed in. Subclasses call the on* methods to notify every registered
 * EventListener and start the timer, whose single worker thread calls
 * networkLayerPacketTimerTicked about every 5 ms until it is stopped. An exception escaping a tick
 * is passed to the listeners and rethrown when no listener reports it as handled.
 */
package com.fendevio.protocol;

import com.fendevio.core.Booleans;
import com.fendevio.core.EUI;
import com.fendevio.core.JSONObject;
import com.fendevio.core.Logging;
import com.fendevio.core.Numbers;
import com.fendevio.core.Options;
import com.fendevio.core.StringComparer;
import com.fendevio.core.Strings;

import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class NetworkLayer
{
    /**
     * Fixed buffer size given to the Packet built in networkLayerAdvertisingPacket; serialization
     * writes up to the end of that buffer.
     */
    protected static final int ADVERTISING_PACKET_MTU_LENGTH_BYTES = 100;
    public static final int THREAD_WAIT_TIMEOUT = 1850;

    /**
     * Integer codes in the closed range MIN_VALUE..MAX_VALUE (0..5), converted to and from text by
     * toString and parse.
     */
    public static class ConnectionFailureHypothesis
    {
        public static final int NONE                        = 0;
        public static final int POWERED_OFF_OR_OUT_OF_RANGE = 1;
        public static final int ALREADY_IN_USE              = 2;
        public static final int AUTHENTICATION_FAILURE      = 3;
        public static final int INVALID_DEVICE              = 4;
        public static final int LOCAL_ERROR                 = 5;

        public static final int MIN_VALUE = ConnectionFailureHypothesis.NONE;
        public static final int MAX_VALUE = ConnectionFailureHypothesis.LOCAL_ERROR;

        public static String toString(int hypothesis)
        {
            switch (hypothesis)
            {
            case ConnectionFailureHypothesis.NONE:
                return "NONE";
            case ConnectionFailureHypothesis.POWERED_OFF_OR_OUT_OF_RANGE:
                return "POWERED_OFF_OR_OUT_OF_RANGE";
            case ConnectionFailureHypothesis.ALREADY_IN_USE:
                return "ALREADY_IN_USE";
            case ConnectionFailureHypothesis.AUTHENTICATION_FAILURE:
                return "AUTHENTICATION_FAILURE";
            case ConnectionFailureHypothesis.INVALID_DEVICE:
                return "INVALID_DEVICE";
            case ConnectionFailureHypothesis.LOCAL_ERROR:
                return "LOCAL_ERROR";
            default:
                // Unknown codes get a generated name. The mask clears the sign bit so no minus
                // sign appears, e.g. -1 becomes UNKNOWN_CONNECTION_FAILURE_HYPOTHESIS_2147483647.
                return String.format(
                        Locale.ROOT,
                        "UNKNOWN_CONNECTION_FAILURE_HYPOTHESIS_%d",
                        hypothesis & Integer.MAX_VALUE);
            }
        }

        /**
         * Accepts either a decimal code or a name matched ignoring case. Anything else, including
         * an out-of-range number such as "9", yields NONE.
         */
        public static int parse(String hypothesis)
        {
            try
            {
                // The NumberFormatException from non-numeric text, null included, is swallowed
                // below so the name checks still run; an in-range number returns at once.
                int value = Integer.parseInt(hypothesis);
                if (value >= ConnectionFailureHypothesis.MIN_VALUE
                    && value <= ConnectionFailureHypothesis.MAX_VALUE)
                    return value;
            }
            catch (Exception ex)
            {
            }

            if (StringComparer.InvariantCultureIgnoreCase.compare(
                    hypothesis, "POWERED_OFF_OR_OUT_OF_RANGE") == 0)
                return ConnectionFailureHypothesis.POWERED_OFF_OR_OUT_OF_RANGE;
            else if (StringComparer.InvariantCultureIgnoreCase.compare(
                    hypothesis, "ALREADY_IN_USE") == 0)
                return ConnectionFailureHypothesis.ALREADY_IN_USE;
            else if (StringComparer.InvariantCultureIgnoreCase.compare(
                    hypothesis, "AUTHENTICATION_FAILURE") == 0)
                return ConnectionFailureHypothesis.AUTHENTICATION_FAILURE;
            else if (StringComparer.InvariantCultureIgnoreCase.compare(
                    hypothesis, "INVALID_DEVICE") == 0)
                return ConnectionFailureHypothesis.INVALID_DEVICE;
            else if (StringComparer.InvariantCultureIgnoreCase.compare(
                    hypothesis, "LOCAL_ERROR") == 0)
                return ConnectionFailureHypothesis.LOCAL_ERROR;
            else
                return ConnectionFailureHypothesis.NONE;
        }
    }

    /**
     * setPacketsPerSecond never stores less than MIN_VALUE, and the default of 40 per second gives
     * the 25 ms period used by packetTimerNextPeriodIntervals.
     */
    public static class PacketsPerSecond
    {
        public static final int DEFAULT_VALUE = 40;
        public static final int MIN_VALUE = 2;
    }

    /**
     * MIN_VALUE is also the fixed delay between packet-timer ticks in
     * networkLayerShouldStartPacketTimer.
     */
    public static class PacketTimerPeriodMillis
    {
        public static final int MIN_VALUE = 5; // ~200Hz
        public static final int MAX_VALUE = 500; // ~2Hz
        public static final int DEFAULT_VALUE = 25;
    }

    /**
     * Floor applied by setWindowSize; smaller requests are raised to 2.
     */
    public static class WindowSize
    {
        public static final int MIN_VALUE = 2;
        public static final int DEFAULT_VALUE = 40;
    }

    /**
     * Holds a layer's sending limits plus the mutable pacing state used on the timer path: the
     * adaptive rate factor, its last-change timestamp and the fractional interval carry-over.
     * Setters return this for chaining, and most of them do nothing on an immutable instance.
     */
    public static class PacketCharacteristics implements Cloneable
    {
        /**
         * Shared defaults built from null options with immutable set, so the guarded setters leave
         * it unchanged and packetTimerNextPeriodIntervals returns 0 for it.
         */
        public static final PacketCharacteristics DEFAULT_VALUE = new PacketCharacteristics((Options)null, true);

        public static final long DYNAMIC_PACKET_RATE_TUNING_PERIOD_MILLIS = 1000;
        /**
         * Each deceleration multiplies the rate factor by 1 minus this, about 0.865, and each
         * acceleration by 1 plus the acceleration factor, about 1.050; see accelerateDecelerate.
         */
        public static final double DYNAMIC_PACKET_RATE_DECELERATION_FACTOR = 0.1353352832366127d; // exp(-2)
        public static final double DYNAMIC_PACKET_RATE_ACCELERATION_FACTOR = 0.04978706836786395d; // 1 / exp(3)
        public static final double DYNAMIC_PACKET_RATE_FACTOR_MIN = DYNAMIC_PACKET_RATE_ACCELERATION_FACTOR;
        public static final double DYNAMIC_PACKET_RATE_FACTOR_MAX = 1.0d;

        /**
         * Default for idleLoadLimit; setIdleLoadLimit keeps the value within 0..1.
         */
        public static final double DEFAULT_IDLE_LOAD_LIMIT = 0.8d;

        private double idleLoadLimit = DEFAULT_IDLE_LOAD_LIMIT;
        private int bytesPerPacket = Packet.MTU.DEFAULT_VALUE;
        private int packetsPerSecond = PacketsPerSecond.DEFAULT_VALUE;
        /**
         * 4095 is a sentinel meaning pick a random sequence number whenever initialSeqNum() is
         * read; any other stored value lies in 1..4094.
         */
        private int initialSeqNum = 4095;
        private int windowSize = WindowSize.DEFAULT_VALUE;
        private boolean allowMessagesToSpanPackets = false;
        private boolean requirePaddingPackets = false;
        /**
         * Set after one deceleration and cleared only when updateAdaptivePacketRate accelerates,
         * so repeated deceleration requests between accelerations change the rate once.
         */
        private boolean dynamicPacketRateShouldDecelerate = false;
        /**
         * When set, packetTimerNextPeriodIntervals caps each tick at one interval instead of
         * catching up; its setter ignores immutable.
         */
        private boolean mustPauseBetweenIntervals;
        private int dynamicPacketRateTarget = PacketsPerSecond.DEFAULT_VALUE;
        private int dynamicPacketRateMax = PacketsPerSecond.DEFAULT_VALUE;
        private int dynamicPacketRateMin = 2;
        /**
         * Current multiplier on dynamicPacketRateTarget; starts at 1.0 and is clamped to
         * dynamicPacketRateFactorMin..dynamicPacketRateFactorMax on every change.
         */
        private double dynamicPacketRateFactor = DYNAMIC_PACKET_RATE_FACTOR_MAX;
        private double dynamicPacketRateFactorMin = DYNAMIC_PACKET_RATE_FACTOR_MIN;
        private double dynamicPacketRateFactorMax = DYNAMIC_PACKET_RATE_FACTOR_MAX;
        /**
         * Time of the last rate change, in the caller's clock. 0 means not yet started, in which
         * case updateAdaptivePacketRate only records the first timestamp.
         */
        private long dynamicPacketRateTimestamp;
        /**
         * Milliseconds of elapsed time not yet turned into intervals; it goes negative by up to
         * 20% of a period when an interval is issued early.
         */
        private double nextIntervalOverflow;
        /**
         * Timestamp of the previous packetTimerNextPeriodIntervals call; 0 before the first call.
         */
        private long previousIntervalTimestamp;
        /**
         * Assigned last in the constructor, so while the constructor runs it still reads false and
         * the guarded setters apply the option values even for an immutable instance.
         */
        private final boolean immutable;

        public PacketCharacteristics()
        {
            this((Options)null, false);
        }

        /**
         * Missing option keys keep the field defaults. Malformed values are handled by whichever
         * parser reads them, and Integer.parseInt throws NumberFormatException.
         */
        public PacketCharacteristics(Options options, boolean immutable)
        {
            if (options != null)
            {
                if (options.containsKey("packets-per-second"))
                    this.setPacketsPerSecond(Numbers.parseInt(options.get("packets-per-second")));
                else
                    this.setPacketsPerSecond(PacketsPerSecond.DEFAULT_VALUE);

                // Stored directly, bypassing setAllowMessagesToSpanPackets; a bytes-per-packet
                // below the default MTU, read next, still forces it to true.
                if (options.containsKey("allow-messages-to-span-packets"))
                    this.allowMessagesToSpanPackets = Booleans.parse(options.get("allow-messages-to-span-packets"));

                if (options.containsKey("bytes-per-packet"))
                    this.setBytesPerPacket(Numbers.parseInt(options.get("bytes-per-packet")));

                if (options.containsKey("require-padding-packets"))
                    this.setRequirePaddingPackets(Booleans.parse(options.get("require-padding-packets")));

                if (options.containsKey("initial-seqnum"))
                    this.setInitialSeqNum(options.get("initial-seqnum"));

                if (options.containsKey("window-size"))
                    this.setWindowSize(Numbers.parseInt(options.get("window-size")));

                if (options.containsKey("idle-load-limit"))
                    this.setIdleLoadLimit(Numbers.parseDouble(options.get("idle-load-limit")));
            }
            else
                this.setPacketsPerSecond(PacketsPerSecond.DEFAULT_VALUE);

            // Runs after setPacketsPerSecond, because that setter recomputes dynamicPacketRateMax
            // and dynamicPacketRateMin and would otherwise overwrite these explicit bounds.
            if (options != null)
            {
                if (options.containsKey("dynamic-packet-rate-max"))
                {
                    this.dynamicPacketRateMax = Integer.parseInt(options.get("dynamic-packet-rate-max"));
                    // The factor bound is the rate bound relative to the target, e.g.
                    // dynamic-packet-rate-max 60 with a 40 packet/s target gives a factor ceiling
                    // of 1.5 for accelerateDecelerate to climb to.
                    this.dynamicPacketRateFactorMax = (double)this.dynamicPacketRateMax / this.dynamicPacketRateTarget;
                }

                if (options.containsKey("dynamic-packet-rate-min"))
                {
                    this.dynamicPacketRateMin = Integer.parseInt(options.get("dynamic-packet-rate-min"));
                    // Likewise a minimum of 10 with a 40 packet/s target gives a factor floor of
                    // 0.25, so deceleration stops at 10 packets/s.
                    this.dynamicPacketRateFactorMin = (double)this.dynamicPacketRateMin / this.dynamicPacketRateTarget;
                }
            }

            this.immutable = immutable;
        }

        public PacketCharacteristics(Options options)
        {
            this(options, false);
        }

        // GETTER METHODS (alphabetical)

        public boolean allowMessagesToSpanPackets()
        {
            return this.allowMessagesToSpanPackets;
        }

        public int bytesPerPacket()
        {
            return this.bytesPerPacket;
        }

        public double idleLoadLimit()
        {
            return this.idleLoadLimit;
        }

        public int initialSeqNum()
        {
            // With the sentinel stored, every call draws a fresh random 12-bit value and passes it
            // through Packet.SeqNum.increment, so two calls on one instance can disagree; a caller
            // needing a stable value must keep the first result.
            return this.initialSeqNum != 4095
                    // Sequence numbers are actually 12-bit.
                    ? this.initialSeqNum
                    : Packet.SeqNum.increment(
                            (int)(Math.random() * Integer.MAX_VALUE) & 0xFFF);
        }

        public int packetsPerSecond()
        {
            return this.packetsPerSecond;
        }

        public boolean requirePaddingPackets()
        {
            return this.requirePaddingPackets;
        }

        public int windowSize()
        {
            return this.windowSize;
        }

        // MUTATOR METHODS

        @Override
        public PacketCharacteristics clone()
        {
            // Copies configuration fields only. The copy is mutable, starts with rate factor 1.0
            // and has no tuning timestamp, deceleration flag or interval carry-over, so its pacing
            // starts fresh.
            PacketCharacteristics other = new PacketCharacteristics();
            other.bytesPerPacket = this.bytesPerPacket;
            other.packetsPerSecond = this.packetsPerSecond;
            other.allowMessagesToSpanPackets = this.allowMessagesToSpanPackets;
            other.requirePaddingPackets = this.requirePaddingPackets;
            other.initialSeqNum = this.initialSeqNum;
            other.dynamicPacketRateTarget = this.dynamicPacketRateTarget;
            other.dynamicPacketRateMax = this.dynamicPacketRateMax;
            other.dynamicPacketRateMin = this.dynamicPacketRateMin;
            other.dynamicPacketRateFactorMin = this.dynamicPacketRateFactorMin;
            other.dynamicPacketRateFactorMax = this.dynamicPacketRateFactorMax;
            other.mustPauseBetweenIntervals = this.mustPauseBetweenIntervals;
            other.windowSize = this.windowSize;
            other.idleLoadLimit = this.idleLoadLimit;
            return other;
        }

        public PacketCharacteristics setAllowMessagesToSpanPackets(boolean value)
        {
            // A requested false only holds when bytesPerPacket is at least the default MTU; below
            // it the flag is forced to true. This setter ignores immutable.
            this.allowMessagesToSpanPackets =
                    this.bytesPerPacket >= Packet.MTU.DEFAULT_VALUE ? value : true;

            return this;
        }

        public PacketCharacteristics setBytesPerPacket(int value)
        {
            if (!this.immutable)
            {
                // The request is treated as a payload length: the low four bits are cleared and
                // the header byte count added before clamping to the MTU range, e.g. 100 becomes
                // 96 plus the header bytes.
                this.bytesPerPacket = Math.max(
                        Packet.MTU.MIN_VALUE,
                                Math.min(
                                        Packet.MTU.MAX_VALUE,
                                        // round the payload size down to a multiple of 16 bytes
                                        Packet.Header.FIELD_LENGTH_BITS / 8
                                        + (value & ~0xf)));

                // Keeps the rule that spanning is on below the default MTU; growing the size again
                // later does not clear it.
                if (this.bytesPerPacket < Packet.MTU.DEFAULT_VALUE)
                    this.allowMessagesToSpanPackets = true;
            }

            return this;
        }

        public PacketCharacteristics setIdleLoadLimit(double value)
        {
            // Values rejected by Numbers.isFinite are ignored; others are clamped to 0..1, e.g.
            // 1.5 becomes 1.0 and -0.2 becomes 0.
            if (!this.immutable
                && Numbers.isFinite(value))
                this.idleLoadLimit =
                        Math.max(0, Math.min(1.0d, value));

            return this;
        }

        public PacketCharacteristics setInitialSeqNum(int value)
        {
            // 4095 passes through as the random sentinel; anything else is clamped to 1..4094,
            // e.g. 0 or -7 becomes 1 and 5000 becomes 4094.
            if (!this.immutable)
                if (value == 4095)
                    this.initialSeqNum = value;
                else
                    // Sequence numbers are actually 12-bit.
                    this.initialSeqNum = Math.max(
                            1,
                            Math.min(value, 4094));

            return this;
        }

        public PacketCharacteristics setInitialSeqNum(String value)
        {
            if (!this.immutable)
            {
                // Null, empty, "random" and "undefined" in any case select the sentinel; other
                // text goes through Integer.parseInt, which throws NumberFormatException on
                // non-numeric input, and then through the integer clamp.
                if (Strings.isNullOrEmpty(value)
                    || StringComparer.InvariantCultureIgnoreCase.compare(value, "random") == 0
                    || StringComparer.InvariantCultureIgnoreCase.compare(value, "undefined") == 0)
                    this.initialSeqNum = 4095;
                else
                    this.setInitialSeqNum(Integer.parseInt(value));
            }

            return this;
        }

        public PacketCharacteristics setMustPauseBetweenIntervals(boolean value)
        {
            this.mustPauseBetweenIntervals = value;
            return this;
        }

        public PacketCharacteristics setPacketsPerSecond(int value)
        {
            if (!this.immutable)
            {
                // Requests below 2 are raised to 2.
                this.packetsPerSecond =
                        Math.max(PacketsPerSecond.MIN_VALUE, value);

                // Also resets the adaptive bounds around the new target: the max is the target
                // itself and the min is about 5% of it but not below 2, e.g. 100 gives 100 and 4,
                // and 40 gives 40 and 2. The current rate factor is left as it was.
                this.dynamicPacketRateTarget = this.packetsPerSecond;
                this.dynamicPacketRateMax =
                        (int)(this.dynamicPacketRateTarget * DYNAMIC_PACKET_RATE_FACTOR_MAX);
                this.dynamicPacketRateMin =
                        Math.max(
                        PacketsPerSecond.MIN_VALUE,
                        (int)(this.dynamicPacketRateTarget * DYNAMIC_PACKET_RATE_FACTOR_MIN));
            }

            return this;
        }

        public PacketCharacteristics setRequirePaddingPackets(boolean value)
        {
            if (!this.immutable)
                this.requirePaddingPackets = value;

            return this;
        }

        public PacketCharacteristics setWindowSize(int value)
        {
            // Requests below WindowSize.MIN_VALUE are raised to it; this setter also changes
            // immutable instances.
            this.windowSize = Math.max(WindowSize.MIN_VALUE, value);
            return this;
        }

        /**
         *
         * dynamicPacketRateShouldDecelerate(long):int
         *
         * <br>
         * <p>
         * Decelerates the packet rate once, until the rate is accelerated again, and returns
         * the change in packets per second.
         *
         */

        public int dynamicPacketRateShouldDecelerate(long timestamp)
        {
            // Later calls return 0 until updateAdaptivePacketRate clears the flag, which needs a
            // full tuning period since the last change. No immutable check is made here.
            if (!this.dynamicPacketRateShouldDecelerate)
            {
                this.dynamicPacketRateShouldDecelerate = true;
                return this.accelerateDecelerate(timestamp, true);
            }
            else
                return 0;
        }

        /**
         * Scales dynamicPacketRateFactor one step, clamps it, and recomputes packetsPerSecond from
         * the target, returning the signed change. E.g. target 40 at factor 1.0: deceleration
         * gives factor 0.8647 and rate floor(34.59) = 34, delta -6; the next acceleration gives
         * 0.9077 and ceil(36.31) = 37, delta +3.
         */
        private int accelerateDecelerate(long timestamp, boolean decelerate)
        {
            double factor = this.dynamicPacketRateFactor;

            if (decelerate)
            {
                factor = Math.max(
                        factor * (1.0d - DYNAMIC_PACKET_RATE_DECELERATION_FACTOR),
                        dynamicPacketRateFactorMin);
            }
            else
            {
                factor = Math.min(
                        factor * (1.0d + DYNAMIC_PACKET_RATE_ACCELERATION_FACTOR),
                        dynamicPacketRateFactorMax);
            }

            int delta = 0;

            // When the factor is already pinned at a bound, the rate is untouched and 0 is
            // returned, yet the timestamp below is still refreshed, so the next acceleration waits
            // another full period.
            if (factor != this.dynamicPacketRateFactor)
            {
                this.dynamicPacketRateFactor = factor;
                final int oldPacketsPerSecond = this.packetsPerSecond;
                final double newPacketsPerSecond = this.dynamicPacketRateTarget * factor;
                // Deceleration rounds down and acceleration rounds up, and the result is held
                // within dynamicPacketRateMin..dynamicPacketRateMax.
                this.packetsPerSecond = Math.min(
                        this.dynamicPacketRateMax,
                        Math.max(
                                this.dynamicPacketRateMin,
                                (int)(decelerate
                                    ? Math.floor(newPacketsPerSecond)
                                    : Math.ceil(newPacketsPerSecond))));
                delta = this.packetsPerSecond - oldPacketsPerSecond;
            }

            this.dynamicPacketRateTimestamp = timestamp;

            return delta;
        }

        /**
         *
         * updateAdaptivePacketRate(long):int
         *
         * <br>
         * <p>
         * If the session rate has been adaptively decelerated, then this method is used
         * to gradually accelerate it back to the nominal target.
         *
         */

        public int updateAdaptivePacketRate(long timestamp)
        {
            if (!this.immutable)
            {
                // After the first call records a timestamp, each call that finds at least 1000 ms
                // since the last change accelerates one step. E.g. after a deceleration at 5000, a
                // call at 5400 returns 0, and one at 6000 accelerates and restarts the period at
                // 6000.
                if (this.dynamicPacketRateTimestamp > 0)
                {
                    if ((timestamp - this.dynamicPacketRateTimestamp)
                            >= DYNAMIC_PACKET_RATE_TUNING_PERIOD_MILLIS)
                    {
                        // Clearing the flag lets dynamicPacketRateShouldDecelerate act again on
                        // the next request.
                        this.dynamicPacketRateShouldDecelerate = false;
                        return this.accelerateDecelerate(timestamp, false);
                    }
                }
                else
                    this.dynamicPacketRateTimestamp = timestamp;
            }

            // No change was made.
            return 0;
        }

        /**
         *
         * packetTimerNextPeriodIntervals(long):int
         *
         * <br>
         * <p>
         * Calculates the number of intervals that a periodically repeating task should invoke
         * on its next timer tick.
         *
         */

        public int packetTimerNextPeriodIntervals(long timestamp)
        {
            int intervals = 0;

            // Returns 0 for an immutable instance. When the pause cap below applies, the extra
            // intervals are lost, since their time was already subtracted from the carry.
            if (!this.immutable)
            {
                // Period in ms per packet, e.g. 25 ms at 40 packets/s. The first call counts as
                // one full period, so it yields one interval at once.
                double period = 1000.0d / this.packetsPerSecond;
                this.nextIntervalOverflow +=
                        this.previousIntervalTimestamp == 0
                        ? period
                        : timestamp - this.previousIntervalTimestamp;
                this.previousIntervalTimestamp = timestamp;

                // An interval fires once 80% of a period has built up, leaving a negative carry
                // that delays the next one; more intervals are added only while a full period
                // remains. At 25 ms, a carry of 22 gives 1 interval and -3, and a carry of 56
                // gives 2 intervals and 6.
                if (this.nextIntervalOverflow >= 0.8d * period)
                    do
                    {
                        this.nextIntervalOverflow -= period;
                        ++intervals;
                    }
                    while (this.nextIntervalOverflow >= period);

                // Only a single interval per tick when a pause between intervals is required.
                if (intervals > 1
                    && this.mustPauseBetweenIntervals)
                    intervals = 1;
            }

            return intervals;
        }
    }

    /**
     * Problems are chained by the two simulate methods, each receiving the packet returned by the
     * previous one.
     */
    public interface NetworkProblem
    {
        /**
         *
         * networkProblemShouldProcessIncomingPacket(Packet):Packet
         *
         * Apply the network problem to the incoming packet, and return the packet that should still
         * be processed (or null if the packet should not be available for processing).
         *
         */

        Packet networkProblemShouldProcessIncomingPacket(Packet packet);

        /**
         *
         * networkProblemShouldProcessOutgoingPacket(Packet):Packet
         *
         * Apply the network problem to the outgoing packet, and return the packet that should still
         * be sent (or null if the packet should not be sent out).
         *
         */

        Packet networkProblemShouldProcessOutgoingPacket(Packet packet);

        /**
         * Called by networkLayerShouldConfigureCommonOptions right after the problem is created,
         * with the full option map.
         */
        void setNetworkProblemOptions(Options options);
    }

    /**
     * Callbacks run synchronously on whichever thread calls the matching on* method, in list
     * order.
     */
    public interface EventListener
    {
        void networkLayerDidAbolishConnection(NetworkLayer networkLayer, SessionLayer sessionLayer);

        void networkLayerDidDiscoverDevice(NetworkLayer networkLayer, AdvertisementData advertisementData);

        void networkLayerDidEstablishConnection(NetworkLayer networkLayer, SessionLayer sessionLayer);

        void networkLayerDidFailToStartDirectConnection(
                NetworkLayer networkLayer, PairingUrl destination, int errorCode, Exception e);

        void networkLayerDidReceiveMalformedPacketFromConnection(
                NetworkLayer networkLayer, Packet packet, int index, SessionLayer sessionLayer);

        void networkLayerDidShutdown(NetworkLayer networkLayer, Exception e);

        void networkLayerDidStartAdvertising(NetworkLayer networkLayer, DeviceInformation advertisedDeviceInformation);

        void networkLayerDidStartDirectConnection(NetworkLayer networkLayer, PairingUrl genericDestination);

        void networkLayerDidStartDiscovery(NetworkLayer networkLayer, EUI deviceFilter);

        void networkLayerDidStopAdvertising(NetworkLayer networkLayer, Exception e);

        void networkLayerDidStopDiscovery(NetworkLayer networkLayer, EUI deviceFilter, SessionLayer sessionLayer);

        /**
         * Return true once the exception is handled; if every listener returns false the layer
         * rethrows it wrapped in a RuntimeException.
         */
        boolean networkLayerDidThrowExceptionInBackgroundFunction(NetworkLayer networkLayer, Throwable exception, String threadName);

        void networkLayerWillAttemptOutboundConnection(NetworkLayer networkLayer, PairingUrl destination);

        void networkLayerWillProbeDeviceInDiscovery(NetworkLayer networkLayer, PairingUrl device, boolean connected);

        void networkLayerWillProcessIncomingPacketForConnection(NetworkLayer networkLayer, Packet packet, SessionLayer connection);

        void networkLayerWillSendOutgoingPacketForConnection(NetworkLayer networkLayer, Packet packet, SessionLayer connection);
    }

    /**
     * No-op base for listeners overriding only some callbacks. Its background-exception callback
     * returns false, so it never counts as handling the exception.
     */
    public static class EventAdapter implements EventListener
    {
        public void networkLayerDidAbolishConnection(NetworkLayer networkLayer, SessionLayer sessionLayer)
        {
        }

        public void networkLayerDidDiscoverDevice(NetworkLayer networkLayer, AdvertisementData advertisementData)
        {
        }

        public void networkLayerDidEstablishConnection(NetworkLayer networkLayer, SessionLayer sessionLayer)
        {
        }

        public void networkLayerDidFailToStartDirectConnection(
                NetworkLayer networkLayer, PairingUrl destination, int errorCode, Exception e)
        {
        }

        public void networkLayerDidReceiveMalformedPacketFromConnection(
                NetworkLayer networkLayer, Packet packet, int index, SessionLayer sessionLayer)
        {
        }

        public void networkLayerDidShutdown(NetworkLayer networkLayer, Exception e)
        {
        }

        public void networkLayerDidStartAdvertising(NetworkLayer networkLayer, DeviceInformation advertisedDeviceInformation)
        {
        }

        public void networkLayerDidStartDirectConnection(NetworkLayer networkLayer, PairingUrl genericDestination)
        {
        }

        public void networkLayerDidStartDiscovery(NetworkLayer networkLayer, EUI deviceFilter)
        {
        }

        public void networkLayerDidStopAdvertising(NetworkLayer networkLayer, Exception e)
        {
        }

        public void networkLayerDidStopDiscovery(NetworkLayer networkLayer, EUI deviceFilter, SessionLayer sessionLayer)
        {
        }

        public boolean networkLayerDidThrowExceptionInBackgroundFunction(NetworkLayer networkLayer, Throwable exception, String threadName)
        {
            return false;
        }

        public void networkLayerWillAttemptOutboundConnection(NetworkLayer networkLayer, PairingUrl destination)
        {
        }

        public void networkLayerWillProbeDeviceInDiscovery(NetworkLayer networkLayer, PairingUrl device, boolean connected)
        {
        }

        public void networkLayerWillProcessIncomingPacketForConnection(NetworkLayer networkLayer, Packet packet, SessionLayer connection)
        {
        }

        public void networkLayerWillSendOutgoingPacketForConnection(NetworkLayer networkLayer, Packet packet, SessionLayer connection)
        {
        }
    }

    /**
     * Simulates bursts of packet loss in one direction: passes startAfter packets, drops the next
     * dropFor, then restarts the cycle if repeat is set or stops dropping for good. Defaults pass
     * 40, drop 4, no repeat.
     */
    public static class DropPacketsNetworkProblem implements NetworkProblem
    {
        public static final String INCOMING = "incoming";
        public static final String OUTGOING = "outgoing";
        private static final int DEFAULT_DROPFOR = 4;
        private static final int DEFAULT_STARTAFTER = 40;
        private static final boolean DEFAULT_REPEAT = false;

        /**
         * Must be the INCOMING or OUTGOING constant itself, since the direction checks compare
         * references; its text also forms the option key prefix.
         */
        private String direction;
        /**
         * Counts packets seen while active, for the log. relativePacketCount is the position in
         * the current cycle and -1 once a non-repeating problem has finished.
         */
        private int absolutePacketCount;
        private int relativePacketCount;
        private int startAfter;
        private int dropFor;
        private boolean repeat;

        public DropPacketsNetworkProblem(String direction)
        {
            this.direction = direction;
            this.absolutePacketCount = 0;
            this.relativePacketCount = 0;
            this.startAfter = DropPacketsNetworkProblem.DEFAULT_STARTAFTER;
            this.dropFor = DropPacketsNetworkProblem.DEFAULT_DROPFOR;
            this.repeat = DropPacketsNetworkProblem.DEFAULT_REPEAT;
        }

        public Packet networkProblemShouldProcessIncomingPacket(Packet packet)
        {
            // The direction test comes first, so timeToDrop and its counters advance only for
            // packets of this problem's own direction.
            return (this.direction == DropPacketsNetworkProblem.INCOMING && this.timeToDrop()) ? null : packet;
        }

        public Packet networkProblemShouldProcessOutgoingPacket(Packet packet)
        {
            return (this.direction == DropPacketsNetworkProblem.OUTGOING && this.timeToDrop()) ? null : packet;
        }

        public void setNetworkProblemOptions(Options options)
        {
            // Keys are built from the direction, e.g. drop-outgoing-start-after,
            // drop-outgoing-drop-for and drop-outgoing-repeat; two problems of one direction read
            // the same keys.
            String key = String.format(Locale.ROOT, "drop-%s-start-after", this.direction);
            if (options.containsKey(key))
                this.startAfter = Integer.parseInt(options.get(key));

            key = String.format(Locale.ROOT, "drop-%s-drop-for", this.direction);
            if (options.containsKey(key))
                this.dropFor = Integer.parseInt(options.get(key));

            key = String.format(Locale.ROOT, "drop-%s-repeat", this.direction);
            if (options.containsKey(key))
                this.repeat = Booleans.parse(options.get(key));

            Logging.getDefault()
                    .retag("NetworkLayer")
                    .i("setNetworkProblemOptions", "dropping %s packets; start after: %d, drop for: %d, repeat: %s", this.direction, this.startAfter, this.dropFor, this.repeat ? "yes" : "no")
                    .close();
        }

        private boolean timeToDrop()
        {
            // With defaults, packets 1 to 40 pass, 41 to 44 are dropped, and packet 45 passes and
            // ends the cycle. With repeat, packet 45 becomes #1 of the next cycle, so 85 to 88 are
            // dropped next.
            if (this.relativePacketCount >= 0)
            {
                ++this.absolutePacketCount;
                ++this.relativePacketCount;
                if (this.relativePacketCount > this.startAfter
                    && this.relativePacketCount <= this.startAfter + this.dropFor)
                {
                    Logging.getDefault()
                            .retag("NetworkLayer")
                            .i("timeToDrop", "dropping %s packet %d (#%d in sequence)", this.direction, this.absolutePacketCount, this.relativePacketCount)
                            .close();
                    return true;
                }

                // Without repeat the count becomes -1, which skips all counting above, so no
                // further packets are dropped.
                if (this.relativePacketCount > this.startAfter + this.dropFor)
                {
                    if (this.repeat)
                        this.relativePacketCount = 1;
                    else
                        this.relativePacketCount = -1;
                }
            }

            return false;
        }
    }

    public static class Log
    {
        public static PrintStream DEFAULT;
    }

    private String name;
    /**
     * Copy-on-write: each on* loop iterates over a snapshot, so listeners added or removed during
     * a callback take effect from the next event, and dispatch needs no lock.
     */
    private CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();
    /**
     * Null while the timer is stopped; networkLayerShouldStartPacketTimer creates it only when
     * null.
     */
    private ScheduledThreadPoolExecutor packetTimer;
    /**
     * Replaced wholesale by networkLayerShouldConfigureCommonOptions;
     * networkLayerPacketCharacteristics hands out this live object, not a copy.
     */
    protected PacketCharacteristics packetCharacteristics = new PacketCharacteristics();
    /**
     * Null until a network-problems option is configured, so the simulate methods return packets
     * unchanged.
     */
    private ArrayList<NetworkProblem> problems = null;

    protected NetworkLayer()
    {
    }

    /**
     * insert=true puts the listener first so it is notified before the others. Duplicates are not
     * checked, so adding one twice delivers each event twice.
     */
    public void addEventListener(EventListener listener, boolean insert)
    {
        if (insert)
            this.listeners.add(0, listener);
        else
            this.listeners.add(listener);
    }

    public String name()
    {
        // An unset name reads as an empty string, so callers never get null.
        return this.name == null ? "" : this.name;
    }

    /**
     * Builds an advertisement packet from the subclass's DeviceInformation, with its in-use flag
     * matched to the current network status, followed by a DeviceStatus message when
     * useDynamicPairingUrl is set.
     */
    protected Packet networkLayerAdvertisingPacket(boolean useDynamicPairingUrl)
    {
        ArrayDeque<Message> messages = new ArrayDeque<Message>();

        DeviceInformation advertisedDeviceInformation = this.networkLayerAdvertisedDeviceInformation();

        // The device is reported as in use unless the network status is 1.
        int networkStatus = DeviceStatus.Network.CURRENT.get();
        boolean deviceInUse = networkStatus != 1;
        // The object is cloned before the flag changes, so the subclass's own instance is left
        // unmodified; when the flag already matches, it is used as is.
        if (deviceInUse != advertisedDeviceInformation.inuse())
        {
            advertisedDeviceInformation = advertisedDeviceInformation.clone();
            advertisedDeviceInformation.setInUse(deviceInUse);
        }
        messages.add(advertisedDeviceInformation);

        if (useDynamicPairingUrl)
        {
            // Also report the current device status.
            messages.add(new DeviceStatus());
        }

        Packet packet = new Packet(ADVERTISING_PACKET_MTU_LENGTH_BYTES);
        ArrayList<Message> unprocessedMessages = new ArrayList<Message>();
        Message.serialize(
                messages,
                packet.buffer,
                packet.payloadIndex(),
                packet.buffer.length,
                unprocessedMessages);
        // The checksum covers the finished payload, so it must come after serialization.
        packet.updateChecksum();

        return packet;
    }

    public long networkLayerCurrentTimeMillis()
    {
        // Monotonic milliseconds from System.nanoTime, not wall-clock time; only differences
        // between two readings mean anything.
        return System.nanoTime() / 1000000;
    }

    public PacketCharacteristics networkLayerPacketCharacteristics()
    {
        return this.packetCharacteristics;
    }

    public PacketCharacteristics networkLayerMaxPacketCharacteristics()
    {
        // Returns a mutable copy, so callers can adjust it without changing this layer's settings;
        // its adaptive pacing state starts fresh.
        return this.packetCharacteristics.clone();
    }

    /**
     * Replaces packetCharacteristics with one built from the same options, then creates one
     * problem per comma-separated name in network-problems, drop-outgoing or drop-incoming in any
     * case. Problems are appended, so a second call keeps the earlier ones, and an unknown name
     * throws IllegalArgumentException after the names before it were added.
     */
    protected void networkLayerShouldConfigureCommonOptions(Options options)
    {
        // We create the appropriate network problem instances here.

        this.packetCharacteristics = new PacketCharacteristics(options);

        if (options.containsKey("network-problems"))
            for (String problemName : Strings.split(options.get("network-problems"), new char[]{','}))
            {
                NetworkProblem problem;
                if (StringComparer.InvariantCultureIgnoreCase.compare("drop-outgoing", problemName) == 0)
                    problem = new DropPacketsNetworkProblem(DropPacketsNetworkProblem.OUTGOING);
                else if (StringComparer.InvariantCultureIgnoreCase.compare("drop-incoming", problemName) == 0)
                    problem = new DropPacketsNetworkProblem(DropPacketsNetworkProblem.INCOMING);
                else
                    throw new IllegalArgumentException(
                            String.format(Locale.ROOT, "Unrecognized network-problem: \"%s\"", problemName));

                problem.setNetworkProblemOptions(options);

                if (this.problems == null)
                    this.problems = new ArrayList<NetworkProblem>();
                this.problems.add(problem);
            }
    }

    protected Packet networkLayerShouldSimulateIncomingPacketProblems(Packet packet)
    {
        // Problems run in configuration order; the first to return null drops the packet, and
        // later problems never see it, so their counters do not advance.
        if (this.problems != null)
            for (NetworkProblem problem : this.problems)
            {
                packet = problem.networkProblemShouldProcessIncomingPacket(packet);
                if (packet == null)
                    break;
            }

        return packet;
    }

    protected Packet networkLayerShouldSimulateOutgoingPacketProblems(Packet packet)
    {
        if (this.problems != null)
            for (NetworkProblem problem : this.problems)
            {
                packet = problem.networkProblemShouldProcessOutgoingPacket(packet);
                if (packet == null)
                    break;
            }

        return packet;
    }

    public void networkLayerShouldImplementNonConformanceWorkaroundsForSession(
            SessionLayer sessionLayer, DeviceInformation advertisedDeviceInformation, ProtocolUpgrade[] advertisedUpgrades)
    {
        // The default implementation for this method does nothing.
    }

    public abstract DeviceInformation networkLayerAdvertisedDeviceInformation();

    public abstract boolean networkLayerShouldAdvertiseDeviceInformation(
            DeviceInformation advertisedDeviceInformation);

    /**
     * Always throws; subclasses override it and, as the message directs, return the result of the
     * two-argument overload.
     */
    public boolean networkLayerShouldUpdateAdvertisedDeviceInformation(DeviceInformation advertisedDeviceInformation)
    {
        throw new UnsupportedOperationException("Network layers should override the base class implementation and return the result from boolean networkLayerShouldUpdateAdvertisedDeviceInformation(DeviceInformation,DeviceInformation)");
    }

    /**
     *
     * networkLayerShouldUpdateAdvertisedDeviceInformation(DeviceInformation,DeviceInformation):boolean
     *
     * Copies the security requirements and the friendly name of the changed DeviceInformation
     * object into the previous one.
     *
     */

    protected boolean networkLayerShouldUpdateAdvertisedDeviceInformation(
            DeviceInformation changedDeviceInformation, DeviceInformation previousDeviceInformation)
    {
        // device is requesting one or more the following operations to be performed on the
        // connection

        boolean changed =
                (changedDeviceInformation.requireSecurityExchange() && !previousDeviceInformation.requireSecurityExchange())
                || (changedDeviceInformation.requireEncryption() && !previousDeviceInformation.requireEncryption())
                || (changedDeviceInformation.requireConnectionPasskey() && !previousDeviceInformation.requireConnectionPasskey())
                || (changedDeviceInformation.requireConfigurationPasskey() && !previousDeviceInformation.requireConfigurationPasskey());

        // changed is computed above before previousDeviceInformation is overwritten here;
        // reversing the order would make it always false. All four flags are copied either way,
        // e.g. if previous required encryption and changed does not, previous loses the
        // requirement and false is returned.
        previousDeviceInformation.setRequireSecurityExchange(
                changedDeviceInformation.requireSecurityExchange());
        previousDeviceInformation.setRequireEncryption(
                changedDeviceInformation.requireEncryption());
        previousDeviceInformation.setRequireConnectionPasskey(
                changedDeviceInformation.requireConnectionPasskey());
        previousDeviceInformation.setRequireConfigurationPasskey(
                changedDeviceInformation.requireConfigurationPasskey());

        // The friendly name is copied unconditionally and never affects the result.
        previousDeviceInformation.setFriendlyName(changedDeviceInformation.friendlyName());

        // Only newly added security requirements are reported as a change.

        return changed;
    }

    public abstract PairingUrl networkLayerPairingUrlForTransportLayer(TransportLayer transportLayer);

    public abstract PairingUrl networkLayerPairingUrlUsedToStartConnection();

    public abstract boolean networkLayerShouldConnectToDevice(PairingUrl destination);

    protected abstract void networkLayerPacketTimerTicked();

    public abstract void networkLayerShouldSendPacketFromTransportLayer(Packet packet, TransportLayer transportLayer);

    public abstract void networkLayerShouldTerminateConnectionForTransportLayer(TransportLayer transportLayer, String enumeratedReason);

    /**
     * A second call while the timer exists does nothing. One worker thread means ticks never
     * overlap; the first tick runs 5 ms after start, with 5 ms from the end of one tick to the
     * start of the next.
     */
    protected void networkLayerShouldStartPacketTimer()
    {
        if (this.packetTimer == null)
        {
            this.packetTimer = new ScheduledThreadPoolExecutor(
                    1,
                    new ThreadFactory()
                    {
                        // The counter belongs to this executor, so each new timer names its thread
                        // network-layer-task-1 again.
                        private AtomicInteger count = new AtomicInteger();

                        public Thread newThread(Runnable r)
                        {
                            return new Thread(r, "network-layer-task-" + this.count.incrementAndGet());
                        }
                    })
            {
                @Override
                protected void afterExecute(final Runnable r, Throwable t)
                {
                    super.afterExecute(r, t);

                    // Exceptions from scheduled tasks are captured in the task's Future instead of
                    // being passed as t, so they are recovered here through get() on a finished
                    // future.
                    if (t == null
                        && r instanceof Future<?>)
                    {
                        try
                        {
                            Future<?> future = (Future<?>)r;
                            // A periodic task is done only when cancelled or after it threw, so
                            // this check keeps get() from blocking after a normal tick. Once a
                            // tick throws, the executor suppresses all later runs and the timer
                            // stops ticking.
                            if (future.isDone()
                                && !future.isCancelled())
                                future.get();
                        }
                        catch (CancellationException e)
                        {
                            t = e;
                        }
                        catch (ExecutionException e)
                        {
                            t = e.getCause();
                        }
                        catch (InterruptedException e)
                        {
                            Thread.currentThread().interrupt();
                        }
                    }

                    // Reports the failure to DeviceStatus.Network.CURRENT, then to the listeners;
                    // if none handles it, the RuntimeException from
                    // onNetworkLayerDidThrowExceptionInBackgroundFunction propagates out of
                    // afterExecute on the worker thread.
                    if (t != null)
                    {
                        // Inside this anonymous subclass, this refers to the executor, not the
                        // NetworkLayer.
                        DeviceStatus.Network.CURRENT.put(this, 0xffff, t);
                        NetworkLayer.this.onNetworkLayerDidThrowExceptionInBackgroundFunction(
                                t, Thread.currentThread().getName());
                    }
                }
            };
            // With both policies off, neither the periodic tick nor any pending delayed task runs
            // after shutdown.
            this.packetTimer.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
            this.packetTimer.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);

            this.packetTimer.scheduleWithFixedDelay(
                    new Runnable()
                    {
                        public void run()
                        {
                            NetworkLayer.this.networkLayerPacketTimerTicked();
                        }
                    },
                    PacketTimerPeriodMillis.MIN_VALUE,
                    PacketTimerPeriodMillis.MIN_VALUE,
                    TimeUnit.MILLISECONDS);
        }
    }

    /**
     * shutdown() neither waits for nor interrupts a running tick, so one last
     * networkLayerPacketTimerTicked call may still be in progress on return. Clearing the field
     * lets a later start create a fresh executor.
     */
    protected void networkLayerShouldStopPacketTimer()
    {
        if (this.packetTimer != null)
        {
            this.packetTimer.shutdown();
            this.packetTimer = null;
        }
    }

    public abstract List<TransportLayer> networkLayerGetActiveTransportLayers();

    public void onNetworkLayerWillProcessIncomingPacketForConnection(Packet packet, SessionLayer connection)
    {
        // Notification runs in list order on the caller's thread; an exception from one listener
        // stops delivery to the rest.
        for (EventListener listener : this.listeners)
            listener.networkLayerWillProcessIncomingPacketForConnection(this, packet, connection);
    }

    public void onNetworkLayerWillSendOutgoingPacketForConnection(Packet packet, SessionLayer connection)
    {
        for (EventListener listener : this.listeners)
            listener.networkLayerWillSendOutgoingPacketForConnection(this, packet, connection);
    }

    protected void onNetworkLayerDidEstablishConnection(SessionLayer sessionLayer)
    {
        for (EventListener listener : this.listeners)
            listener.networkLayerDidEstablishConnection(this, sessionLayer);
    }

    protected void onNetworkLayerDidAbolishConnection(SessionLayer sessionLayer)
    {
        for (EventListener listener : this.listeners)
            listener.networkLayerDidAbolishConnection(this, sessionLayer);
    }

    protected void onNetworkLayerDidShutdown(Exception e)
    {
        for (EventListener listener : this.listeners)
            listener.networkLayerDidShutdown(this, e);
    }

    protected void onNetworkLayerDidStartAdvertising(DeviceInformation advertisedDeviceInformation)
    {
        for (EventListener listener : this.listeners)
            listener.networkLayerDidStartAdvertising(this, advertisedDeviceInformation);
    }

    public abstract boolean networkLayerShouldDiscoverDevices();

    protected void onNetworkLayerDidDiscoverDevice(AdvertisementData advertisementData)
    {
        for (EventListener listener : this.listeners)
            listener.networkLayerDidDiscoverDevice(this, advertisementData);
    }

    protected void onNetworkLayerWillProbeDeviceInDiscovery(PairingUrl pairingUrl, boolean dynamicConnected)
    {
        for (EventListener listener : this.listeners)
            listener.networkLayerWillProbeDeviceInDiscovery(this, pairingUrl, dynamicConnected);
    }

    protected void onNetworkLayerDidStartDiscovery(EUI deviceFilter)
    {
        for (EventListener listener : this.listeners)
            listener.networkLayerDidStartDiscovery(this, deviceFilter);
    }

    protected void onNetworkLayerDidStopDiscovery(EUI deviceFilter, SessionLayer sessionLayer)
    {
        for (EventListener listener : this.listeners)
            listener.networkLayerDidStopDiscovery(this, deviceFilter, sessionLayer);
    }

    protected void onNetworkLayerWillAttemptOutboundConnection(PairingUrl destination)
    {
        for (EventListener listener : this.listeners)
            listener.networkLayerWillAttemptOutboundConnection(this, destination);
    }

    protected void onNetworkLayerDidFailToStartDirectConnection(
            PairingUrl destination, int errorCode, Exception e)
    {
        for (EventListener listener : this.listeners)
            listener.networkLayerDidFailToStartDirectConnection(this, destination, errorCode, e);
    }

    protected void onNetworkLayerDidStartDirectConnection(PairingUrl genericDestination)
    {
        for (EventListener listener : this.listeners)
            listener.networkLayerDidStartDirectConnection(this, genericDestination);
    }

    protected void onNetworkLayerDidReceiveMalformedPacketFromConnection(Packet packet, int status, SessionLayer connection)
    {
        for (EventListener listener : this.listeners)
            listener.networkLayerDidReceiveMalformedPacketFromConnection(this, packet, status, connection);
    }

    protected void onNetworkLayerDidStopAdvertising(Exception e)
    {
        for (EventListener listener : this.listeners)
            listener.networkLayerDidStopAdvertising(this, e);
    }

    /**
     * With no listeners, or only EventAdapter defaults, result stays false and the exception is
     * rethrown wrapped in a RuntimeException.
     */
    public void onNetworkLayerDidThrowExceptionInBackgroundFunction(Throwable exception, String threadName)
    {
        boolean result = false;
        for (EventListener listener : this.listeners)
        {
            // Each listener's call is made before the |= applies, so every listener is asked even
            // after one has returned true.
            boolean ok = listener.networkLayerDidThrowExceptionInBackgroundFunction(this, exception, threadName);
            result |= ok;
        }
        if (!result)
            throw new RuntimeException(exception);
    }

    public abstract boolean networkLayerShouldShutdown(boolean immediate);

    public void removeEventListener(EventListener listener, boolean lookupIndexHint)
    {
        // Removes a single occurrence, the first when lookupIndexHint is true and otherwise the
        // last; a listener not in the list is ignored.
        int index = lookupIndexHint ? this.listeners.indexOf(listener) : this.listeners.lastIndexOf(listener);
        if (index >= 0)
            this.listeners.remove(index);
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Writes an __ERROR__ entry into contentElement in place; the message depends on whether an
     * action key is present.
     */
    public void networkLayerShouldPerformAction(JSONObject contentElement, Object[] informationElements)
    {
        // Default implementation reports a failure.
        if (contentElement.has("action"))
            contentElement.put("__ERROR__", "Unrecognized value for 'subaction.action' property");
        else
            contentElement.put("__ERROR__", "Missing 'subaction.action' property");
    }
}
