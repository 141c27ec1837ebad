/*
 * Gives millisecond timestamps on the wall-clock scale from a monotonic clock. The constructor
 * estimates boot time as current time minus elapsedRealtime, and each timestamp adds
 * elapsedRealtime back, so later wall-clock changes do not shift results.
 */
package com.norletor.enw.kapp.menu.snapshots;

import android.os.SystemClock;
import android.util.Log;

import com.norletor.enw.whiteboardlite.ITimestampProvider;

public class UserDefinedTimestampProvider implements ITimestampProvider {
    long _systemStartTime;

    public UserDefinedTimestampProvider(){
        this._systemStartTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    @Override
    public long generateTimestamp() {
        long timestamp = _systemStartTime + SystemClock.elapsedRealtime();
        Log.d("Whiteboard", String.format("Generated timestamp %d", timestamp));
        return timestamp;
    }
}
