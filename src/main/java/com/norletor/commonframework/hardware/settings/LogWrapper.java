/*
 * Each with-setter changes this instance and returns it, so a configuration can be chained. Every
 * level method funnels into log, which drops a message below the minimum level before any
 * formatting is done.
 */
package com.norletor.commonframework.hardware.settings;

import android.util.Log;

/**
 * android.util.Log with a settable tag, a prefix before each message and a minimum level. A
 * message with arguments is formatted with String.format.
 */
public class LogWrapper {
    private String mTag = "HardwareSetting";
    private String mPrefix = "";
    private int mMinLogLevel = Log.DEBUG;

    public LogWrapper withTag(String tag) {
        mTag = tag;
        return this;
    }

    public LogWrapper withPrefix(String prefix) {
        mPrefix = prefix == null ? "" : prefix;
        return this;
    }

    public LogWrapper withMinLogLevel(int minLogLevel) {
        mMinLogLevel = minLogLevel;
        return this;
    }

    public void d(String format, Object... args) {
        log(Log.DEBUG, format, args);
    }

    public void w(String format, Object... args) {
        log(Log.WARN, format, args);
    }

    public void e(String format, Object... args) {
        log(Log.ERROR, format, args);
    }

    private void log(int level, String format, Object... args) {
        // Levels follow android.util.Log's ordering; for example, withMinLogLevel(Log.WARN)
        // silences d while w and e still print.
        if (level < mMinLogLevel) {
            return;
        }
        // Without arguments the text is used verbatim, so a literal % is not read as a format;
        // with arguments, a malformed format throws out of the call.
        String message = args.length == 0 ? format : String.format(format, args);
        Log.println(level, mTag, mPrefix + message);
    }
}
