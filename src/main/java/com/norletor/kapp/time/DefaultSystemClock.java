/*
 * Implements Clock with platform clocks: wall time, which can jump when it is set, and time since
 * boot with and without deep sleep.
 */
package com.norletor.kapp.time;

import android.os.SystemClock;

public class DefaultSystemClock implements Clock {
    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public long uptimeMillis() {
        return SystemClock.uptimeMillis();
    }
}
