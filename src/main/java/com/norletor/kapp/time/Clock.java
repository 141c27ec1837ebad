/*
 * Abstracts three time sources so callers can substitute them in tests.
 */
package com.norletor.kapp.time;

public interface Clock {
    long currentTimeMillis();
    long elapsedRealtime();
    long uptimeMillis();
}
