/*
 * Supplies two time readings, wall-clock milliseconds and elapsed realtime, behind one interface.
 */
package com.norletor.enw.kapp.board.util;

public interface Clock {
    long currentTimeMillis();
    long elapsedRealtime();
}
