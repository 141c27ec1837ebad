/*
 * Issues strictly increasing millisecond timestamps. Until setCurrentTime anchors it, it uses
 * wall-clock time; after that it uses elapsed realtime plus an offset, so later wall-clock changes
 * no longer move it. Both methods lock the instance and share lastTime.
 */
package com.norletor.kapp.time;

public class MonotonicClock {

    private static final String TAG = "TSProv";
    private static final long MINIMAL_INCREASE_AMOUNT_MS = 1;

    private Clock clock = new DefaultSystemClock();

    //offset, that will be added to elapsedRealTime on clock
    private Long ertDiff = null;
    private long lastTime = 0;

    public long generateTimestamp() {
        long outTimestamp;
        synchronized (this) {
            if (ertDiff == null) outTimestamp = clock.currentTimeMillis();
            else outTimestamp = clock.elapsedRealtime() + ertDiff;
            // A stalled or backward source is bumped past the last value; for example, lastTime
            // 1000 and source 990 give 1001.
            if (outTimestamp <= lastTime) outTimestamp = lastTime + MINIMAL_INCREASE_AMOUNT_MS;
            lastTime = outTimestamp;
        }
        return outTimestamp;
    }

    public void setClock(Clock newClock) {
        clock = newClock;
    }

    public boolean setCurrentTime(long time) {
        boolean res = true;
        synchronized (this) {
            // A time earlier than the last issued stamp is rejected, and the previous offset is
            // kept.
            if (time < lastTime) res = false;
            else ertDiff = time - clock.elapsedRealtime();
        }
        return res;
    }
}
