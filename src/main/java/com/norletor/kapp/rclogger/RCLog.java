/*
 * Sends tagged messages to Android's Log at six priorities and, at or above a threshold, also
 * appends them to a text file on external storage. initialize stores the shared context and debug
 * flag, then reads two one-line config files that can lower the file threshold and the all-tags
 * threshold. Until those files lower them, both thresholds stay at 8, so only per-tag system
 * properties enable output and nothing reaches the file. Every public level method funnels into
 * one of the two private log methods, which filter through isLoggable, write to logcat, then
 * optionally to file.
 */
package com.norletor.kapp.rclogger;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RCLog {
    /**
     * Pseudo-tag whose Log.isLoggable setting turns output on for every tag at once.
     */
    private static final String ALL_TAGS = "ALL";

    /**
     * Chooses whether the mask methods reveal values; it starts false, so before initialize every
     * mask call returns the placeholder.
     */
    private static boolean sDebugMode;
    /**
     * Supplies the package name, locale and media scanning; while it is null, file logging is
     * skipped and timestamps read "[Unknown Time]".
     */
    private static Context sContext = null;

    /**
     * Maps the first line of a config file to a priority, matched exactly with case and spaces
     * kept; an empty file yields a null line, which is not a key, so the threshold is left alone.
     */
    private static Map<String, Integer> priorityMap = new HashMap<>();
    // Above Log.ASSERT: disabled unless a config file lowers it
    private static int LOG_TO_FILE = 8;
    /**
     * Minimum level passed for every tag regardless of system properties; like LOG_TO_FILE, 8 is
     * above Log.ASSERT (7), so it passes nothing until rc-logall.txt lowers it.
     */
    private static int LOG_ALL = 8;

    /**
     * Calling it again re-reads both files, but a missing file or an unrecognised line keeps the
     * previous threshold rather than resetting it to 8.
     */
    public static void initialize(Context context, boolean debugMode) {
        sContext = context;
        sDebugMode = debugMode;

        priorityMap.put("ERROR", Log.ERROR);
        priorityMap.put("WARN", Log.WARN);
        priorityMap.put("INFO", Log.INFO);
        priorityMap.put("DEBUG", Log.DEBUG);
        priorityMap.put("VERBOSE", Log.VERBOSE);
        priorityMap.put("ASSERT", Log.ASSERT);

        try {
            // Only the first line is read; for example "WARN" sets LOG_TO_FILE to 5, so WARN,
            // ERROR and ASSERT messages that pass isLoggable are also written to file.
            File logToFileConfig = new File(Environment.getExternalStorageDirectory(), "rc-logtofile.txt");
            if(logToFileConfig.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(logToFileConfig));
                try {
                    String priority = reader.readLine();
                    if(priorityMap.containsKey(priority)) {
                        LOG_TO_FILE = priorityMap.get(priority);
                    }
                } finally {
                    reader.close();
                }
            }

            // Same format; for example "DEBUG" sets LOG_ALL to 3, so DEBUG and every higher level
            // pass isLoggable for all tags.
            File logAllConfig = new File(Environment.getExternalStorageDirectory(), "rc-logall.txt");
            if(logAllConfig.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(logAllConfig));
                try {
                    String priority = reader.readLine();
                    if(priorityMap.containsKey(priority)) {
                        LOG_ALL = priorityMap.get(priority);
                    }
                } finally {
                    reader.close();
                }
            }
        } catch (IOException ignore) {
            // An IOException while reading the first file skips the second file entirely; the
            // error is only printed, never rethrown to the caller.
            ignore.printStackTrace();
        }
    }

    public static boolean isLoggable(String tag, int level) {
        // Any one of three conditions is enough. For example, with LOG_ALL at 5, a WARN (5)
        // message passes for any tag, while INFO (4) still needs a property for its own tag or for
        // "ALL".
        return Log.isLoggable(tag, level) || Log.isLoggable(ALL_TAGS, level) || level >= LOG_ALL;
    }

    /**
     * File output is decided only after the isLoggable gate, so a message that fails the gate
     * never reaches the file, even when LOG_TO_FILE is lower than LOG_ALL.
     */
    private static void log(int level, String tag, String msg) {
        if(!isLoggable(tag, level)) {
            return;
        }

        switch (level) {
            case Log.VERBOSE: Log.v(tag, msg); break;
            case Log.DEBUG: Log.d(tag, msg); break;
            case Log.INFO: Log.i(tag, msg); break;
            case Log.WARN: Log.w(tag, msg); break;
            case Log.ERROR: Log.e(tag, msg); break;
            case Log.ASSERT: Log.wtf(tag, msg); break;
        }

        if(level >= LOG_TO_FILE) {
            logToFile(tag, msg);
        }
    }

    private static void log(int level, String tag, String msg, Throwable tr) {
        if(!isLoggable(tag, level)) {
            return;
        }

        switch (level) {
            case Log.VERBOSE: Log.v(tag, msg, tr); break;
            case Log.DEBUG: Log.d(tag, msg, tr); break;
            case Log.INFO: Log.i(tag, msg, tr); break;
            case Log.WARN: Log.w(tag, msg, tr); break;
            case Log.ERROR: Log.e(tag, msg, tr); break;
            case Log.ASSERT: Log.wtf(tag, msg, tr); break;
        }

        if(level >= LOG_TO_FILE) {
            if (tr != null) {
                // The stack trace follows a CRLF, so a file entry spans several lines; the null
                // branch avoids appending an empty trace after a line break.
                logToFile(tag, msg + "\r\n" + Log.getStackTraceString(tr));
            } else {
                logToFile(tag, msg);
            }
        }
    }

    public static void wtf(String tag, String message) {
        log(Log.ASSERT, tag, message);
    }

    public static void wtf(String tag, String message, Throwable tr) {
        log(Log.ASSERT, tag, message, tr);
    }

    /**
     * The formatted variants check isLoggable before formatting, so String.format runs only for
     * messages that will be kept; Locale.ROOT keeps number output independent of the device
     * locale.
     */
    public static void wtf(String tag, String pattern, Object...arguments) {
        if (!isLoggable(tag, Log.ASSERT)) {
            return;
        }

        String message = String.format(Locale.ROOT, pattern, arguments);
        log(Log.ASSERT, tag, message);
    }

    /**
     * The Throwable comes before the pattern so that it cannot be absorbed into the varargs.
     */
    public static void wtf(String tag, Throwable tr, String pattern, Object...arguments) {
        if (!isLoggable(tag, Log.ASSERT)) {
            return;
        }

        String message = String.format(Locale.ROOT, pattern, arguments);
        log(Log.ASSERT, tag, message, tr);
    }

    public static void e(String tag, String message) {
        log(Log.ERROR, tag, message);
    }

    /**
     * A call with a String message and a Throwable resolves here rather than to the varargs
     * pattern form, because Java prefers non-varargs overloads.
     */
    public static void e(String tag, String message, Throwable tr) {
        log(Log.ERROR, tag, message, tr);
    }

    /**
     * A pattern whose specifiers don't match the arguments throws from String.format, but only
     * when ERROR is enabled for the tag.
     */
    public static void e(String tag, String pattern, Object...arguments) {
        if (!isLoggable(tag, Log.ERROR)) {
            return;
        }

        String message = String.format(Locale.ROOT, pattern, arguments);
        log(Log.ERROR, tag, message);
    }

    public static void e(String tag, Throwable tr, String pattern, Object...arguments) {
        if (!isLoggable(tag, Log.ERROR)) {
            return;
        }

        String message = String.format(Locale.ROOT, pattern, arguments);
        log(Log.ERROR, tag, message, tr);
    }

    public static void w(String tag, String message) {
        log(Log.WARN, tag, message);
    }

    public static void w(String tag, String message, Throwable tr) {
        log(Log.WARN, tag, message, tr);
    }

    public static void w(String tag, String pattern, Object...arguments) {
        if (!isLoggable(tag, Log.WARN)) {
            return;
        }

        String message = String.format(Locale.ROOT, pattern, arguments);
        log(Log.WARN, tag, message);
    }

    public static void w(String tag, Throwable tr, String pattern, Object...arguments) {
        if (!isLoggable(tag, Log.WARN)) {
            return;
        }

        String message = String.format(Locale.ROOT, pattern, arguments);
        log(Log.WARN, tag, message, tr);
    }

    public static void i(String tag, String message) {
        log(Log.INFO, tag, message);
    }

    public static void i(String tag, String message, Throwable tr) {
        log(Log.INFO, tag, message, tr);
    }

    public static void i(String tag, String pattern, Object...arguments) {
        if (!isLoggable(tag, Log.INFO)) {
            return;
        }

        String message = String.format(Locale.ROOT, pattern, arguments);
        log(Log.INFO, tag, message);
    }

    public static void i(String tag, Throwable tr, String pattern, Object...arguments) {
        if (!isLoggable(tag, Log.INFO)) {
            return;
        }

        String message = String.format(Locale.ROOT, pattern, arguments);
        log(Log.INFO, tag, message, tr);
    }

    public static void d(String tag, String message) {
        log(Log.DEBUG, tag, message);
    }

    public static void d(String tag, String message, Throwable tr) {
        log(Log.DEBUG, tag, message, tr);
    }

    public static void d(String tag, String pattern, Object...arguments) {
        if(!isLoggable(tag, Log.DEBUG)) {
            return;
        }

        String message = String.format(Locale.ROOT, pattern, arguments);
        log(Log.DEBUG, tag, message);
    }

    public static void d(String tag, Throwable tr, String pattern, Object...arguments) {
        if (!isLoggable(tag, Log.DEBUG)) {
            return;
        }

        String message = String.format(Locale.ROOT, pattern, arguments);
        log(Log.DEBUG, tag, message, tr);
    }

    /**
     * The one-line verbose forms delegate exactly like the other levels.
     */
    public static void v(String tag, String message) { log(Log.VERBOSE, tag, message); }

    public static void v(String tag, String message, Throwable tr) { log(Log.VERBOSE, tag, message, tr); }

    public static void v(String tag, String pattern, Object...arguments) {
        if(!isLoggable(tag, Log.VERBOSE)) {
            return;
        }

        String message = String.format(Locale.ROOT, pattern, arguments);
        log(Log.VERBOSE, tag, message);
    }

    public static void v(String tag, Throwable tr, String pattern, Object...arguments) {
        if (!isLoggable(tag, Log.VERBOSE)) {
            return;
        }

        String message = String.format(Locale.ROOT, pattern, arguments);
        log(Log.VERBOSE, tag, message, tr);
    }

    /**
     * Outside debug mode every mask method returns the same five-asterisk placeholder, whatever
     * the value's length or type.
     */
    public static String mask(boolean value) {
        if(sDebugMode) {
            return value ? "true" : "false";
        }
        return "*****";
    }

    public static String mask(int value) {
        if(sDebugMode) {
            return String.format(Locale.ROOT, "%d", value);
        }
        return "*****";
    }

    public static String mask(long value) {
        if(sDebugMode) {
            return String.format(Locale.ROOT, "%d", value);
        }
        return "*****";
    }

    /**
     * The float is widened to double before Decimals.toString, so a value such as 0.1f may print
     * with extra digits from its double expansion.
     */
    public static String mask(float value) {
        if(sDebugMode) {
            return Decimals.toString(value);
        }
        return "*****";
    }

    public static String mask(double value) {
        if(sDebugMode) {
            return Decimals.toString(value);
        }
        return "*****";
    }

    /**
     * Null prints as "null" only in debug mode; otherwise it is masked like any other value.
     */
    public static String mask(Object value) {
        if(sDebugMode) {
            if(value == null) {
                return "null";
            }
            return value.toString();
        }
        return "*****";
    }

    /**
     * Uses SHORT date and time styles in the device configuration's locale, so the stamp's layout
     * varies between devices.
     */
    private static String getDateTimeStamp() {
        if(sContext == null) {
            return "[Unknown Time]";
        }
        Date date = Calendar.getInstance().getTime();
        DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, sContext.getResources().getConfiguration().locale);
        return formatter.format(date);
    }

    /**
     * Each message reopens the file, appends one entry and closes it, then asks the media scanner
     * to index the file so it shows up through the media store.
     */
    private static void logToFile(String tag, String message) {
        if(sContext == null) {
            return;
        }

        try {
            // The name comes from the package name, e.g. "com.example.app" becomes
            // "com_example_app_log.txt".
            String logFilename = sContext.getPackageName().replace('.', '_') + "_log.txt";
            File file = new File(Environment.getExternalStorageDirectory(), logFilename);

            if(!file.exists()) {
                file.createNewFile();
            }

            BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
            try {
                // An entry is the timestamp, the bracketed tag, a colon, then the message, ending
                // with CRLF.
                writer.write(String.format("%1s [%2s]:%3s\r\n", getDateTimeStamp(), tag, message));
            } finally {
                writer.close();
            }

            MediaScannerConnection.scanFile(sContext, new String[] {file.toString()}, null, null);
        } catch (IOException e) {
            // The failure goes straight to Log under a fixed tag instead of through log, so a
            // failing file write cannot trigger another file write.
            Log.e("com.norletor.boardmobile.rclogger", "Unable to log message to file.");
        }
    }
}
