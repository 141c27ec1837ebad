/*
 * Clock whose three readings can each be pinned to a fixed value; each one falls back to the real
 * system or Android SystemClock reading while its field is null. Once set, a field cannot be
 * cleared through the setters, because they take a primitive long.
 */
package com.norletor.kapp.time;

public class TestClock implements com.norletor.kapp.time.Clock {
    Long currentTime = null;

    @Override
    public long currentTimeMillis() {
        return (currentTime != null) ? currentTime : System.currentTimeMillis();
    }

    public void setCurrentTimeMillis(long time)
    {
        currentTime = time;
    }

    public void setElapsedRealTime(long erm) {
        ert = erm;
    }

    public void setUptimeMillis(long um) {
        this.um = um;
    }

    Long ert;

    @Override
    public long elapsedRealtime() {
        return (ert == null) ? android.os.SystemClock.elapsedRealtime() : ert;
    }

    Long um;

    @Override
    public long uptimeMillis() {
        return (um == null) ? android.os.SystemClock.uptimeMillis() : um;
    }

    @Override
    public String toString(){
        return "Test Clock: ctMS = " + currentTime + ", ERT: " + ert + ", UM: " + um;
    }
}
