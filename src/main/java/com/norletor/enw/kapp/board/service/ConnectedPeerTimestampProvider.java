package com.norletor.enw.kapp.board.service;

import android.os.SystemClock;
import android.util.Log;

import com.norletor.enw.kapp.board.util.Clock;
import com.norletor.enw.whiteboardlite.ITimestampProvider;

import java.util.Date;

/**
 * Monotonically increasing time stamp.<br/>
 *
 * Uses the system clock until a peer time is set, then the elapsed realtime offset by the
 * difference to the peer time.
 */
public class ConnectedPeerTimestampProvider implements ITimestampProvider {

    private static final String TAG = "PeerTimestampProvider";
    static private final long MINIMAL_INCREASE_AMOUNT_MS = 1;

    /**
     * Can be replaced through setClock.
     */
    private Clock clock = new Clock() {
        @Override
        public long currentTimeMillis() {
            return System.currentTimeMillis();
        }

        @Override
        public long elapsedRealtime() {
            return SystemClock.elapsedRealtime();
        }
    };
    private long lastTime = 0;
    /**
     * Null until setPeerTime succeeds. After that, timestamps follow elapsed realtime, which
     * wall-clock changes do not affect.
     */
    private Long ertDiff = null;

    /**
     * Calls to this method are guaranteed to return monotonically increasing time stamps.
     * @return time stamp in milliseconds
     */
    @Override
    public long generateTimestamp() {
        synchronized (this) {
            long time;
            if (ertDiff == null) {
                time = clock.currentTimeMillis();
            } else {
                time = ertDiff + clock.elapsedRealtime();
            }
            // Keeps timestamps strictly increasing. With lastTime 1000 and a clock reading of
            // 1000, the result is 1001.
            if (time <= lastTime) {
                time = lastTime + MINIMAL_INCREASE_AMOUNT_MS;
            }
            Log.v(TAG, "Returning timestamp for message: " + new Date(time) +
                    " (" + (ertDiff == null ? "system clock" : "ERT diff offset") + ")");
            lastTime = time;
            return lastTime;
        }
    }

    public void setClock(Clock clock) {
        this.clock = clock;
    }

    /**
     *
     * @param time time to set
     * @return false if the provided time stamp is older than the last generated one, true otherwise
     */
    public boolean setPeerTime(long time) {
        synchronized (this) {
            // A peer time behind the last timestamp is refused, so timestamps never move
            // backwards.
            if (time < lastTime) {
                return false;
            }
            // With peer time 50000 and elapsed realtime 20000, the offset is 30000. A later
            // elapsed reading of 20500 then gives 50500.
            ertDiff = time - clock.elapsedRealtime();
            return true;
        }
    }

}
