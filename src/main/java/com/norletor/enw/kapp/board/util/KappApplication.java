/*
 * Sets up the application process and its crash reporting. At startup it stores the singleton,
 * reads CI_RELEASE flags by reflection together with the share-data setting to decide whether to
 * start ACRA, initializes shared analytics data, and creates the report helper. When ACRA reports
 * a crash, the custom sender turns it into JSON and writes a plain-text summary to a
 * crash_<millis>.txt file in the cache directory. It then tells the helper, which rescans that
 * directory, and popLastLogFile hands those files out through the helper.
 */
package com.norletor.enw.kapp.board.util;

import android.content.Context;
import android.os.Build;
import android.os.SMARTBuild;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.norletor.commonframework.provider.AdvancedSettings;
import com.norletor.kappiq.analytics.MixPanelWrapper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Date;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.acra.util.JSONReportBuilder;

@ReportsCrashes
public class KappApplication extends MultiDexApplication {

    public static String TAG = "KappApplication";
    /**
     * Assigned in onCreate, so getInstance returns null before that point.
     */
    private static KappApplication instance;
    /**
     * Null until the last step of onCreate, which is why the crash sender checks it before use.
     */
    private KappReportHelper mHelper;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files so that classes outside the primary dex can be loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        // True if either BuildConfig class exposes CI_RELEASE as true; a class that cannot be
        // found counts as false.
        boolean isCiRelease =
                ciRelease("com.norletor.enw.kapp.BuildConfig") || ciRelease("com.norletor.smartink.BuildConfig");
        // ACRA is skipped only for a CI release with data sharing enabled (the setting defaults to
        // true); every other combination starts ACRA.
        if (!isCiRelease || !AdvancedSettings.isShareDataUsageEnabled(this, true)) {
            Log.i(TAG, "Use ACRA only");
            initAcra();
        }

        MixPanelWrapper.initializeCommonData(this);
        // Created last; its constructor prunes old reports and scans the cache directory.
        mHelper = new KappReportHelper(this);
    }

    public static KappApplication getInstance() {
        return instance;
    }

    /**
     * Get last crash log file and clean up cache dir
     */
    public File popLastLogFile() {
        // Needs onCreate to have run first, because mHelper is only assigned there.
        return mHelper.popLastLogFile();
    }

    /**
     * Builds a header of package, build version, Android version, manufacturer, model and the
     * current date, then a blank line and the stack trace.
     */
    private String createCrashLog(CrashReportData report) {
        Date date = new Date();
        StringBuilder sb = new StringBuilder();
        sb.append("Package: ");
        sb.append(report.get(ReportField.PACKAGE_NAME));
        sb.append("\n");
        sb.append("Version: ");
        sb.append(SMARTBuild.BUILD_VERSION);
        sb.append("\n");
        sb.append("Android: ");
        sb.append(report.get(ReportField.ANDROID_VERSION));
        sb.append("\n");
        sb.append("Manufacturer: ");
        sb.append(Build.MANUFACTURER);
        sb.append("\n");
        sb.append("Model: ");
        sb.append(report.get(ReportField.PHONE_MODEL));
        sb.append("\n");
        sb.append("Date: ");
        sb.append(date);
        sb.append("\n\n");
        sb.append(report.get(ReportField.STACK_TRACE));

        return sb.toString();
    }

    private void initAcra() {
        Log.i(TAG, "Initialize ACRA");
        ACRA.init(this);
        ACRA.getErrorReporter().setEnabled(true);
        ACRA.getErrorReporter().setReportSender(new ReportSender() {
            @Override
            public void send(Context context, CrashReportData crashReportData) throws ReportSenderException {
                // Stays null when JSON conversion fails, and in that case no crash file is
                // written.
                String jsonData = null;
                try {
                    jsonData = crashReportData.toJSON().toString();
                    Log.e("ACRA-reporter", jsonData);
                } catch (JSONReportBuilder.JSONReportException e) {
                    e.printStackTrace();
                }

                if (jsonData != null) {
                    String logData = createCrashLog(crashReportData);
                    // The name carries the current epoch milliseconds, currently 13 digits, so it
                    // matches the helper's scan pattern of 11 to 13 digits.
                    File file = new File(context.getCacheDir().getAbsolutePath() + File.separator + "crash_" + System.currentTimeMillis() + ".txt");
                    Log.d(TAG, "report file path " + file.getAbsolutePath());

                    try {
                        // A failure here is only logged; the exists check below decides whether
                        // writing goes ahead.
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (file.exists()) {
                        FileWriter writer = null;
                        try {
                            writer = new FileWriter(file);
                            writer.write(logData);

                            Log.d(TAG, "written content to file");
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            // The close runs in finally, so the file handle is released even when
                            // the write throws.
                            if (writer != null) {
                                try {
                                    writer.close();
                                    Log.d(TAG, "closed writer");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        Log.d(TAG, "file not exists " + file.getAbsolutePath());
                    }
                } else {
                    Log.d(TAG, "report null");
                }

                // Runs whether or not a file was written, so the helper's list matches the
                // directory.
                // Before onCreate creates the helper, its constructor's scan picks up this file.
                if (mHelper != null) {
                    mHelper.onCrashAdded();
                }

            }
        });
    }

    /**
     * Reads the static boolean CI_RELEASE from the named class. It returns false silently when the
     * class is missing, and logs before returning false when the field is missing or not
     * accessible.
     */
    private boolean ciRelease(String className) {
        Log.d(TAG, "reading " + className + ".CI_RELEASE");
        try {
            Class releaseCls = Class.forName(className);
            if (releaseCls == null) return false;
            Field field = releaseCls.getDeclaredField("CI_RELEASE");
            if (field == null) return false;
            Log.d(TAG, "reading " + className + ".CI_RELEASE = " + field.getBoolean(null));
            // The argument is null because the field is static.
            return field.getBoolean(null);
        } catch (ClassNotFoundException ex) {
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "ciRelease ", e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, "ciRelease ", e);
        }
        return false;
    }

}
