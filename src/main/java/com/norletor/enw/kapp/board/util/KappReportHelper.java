/*
 * Keeps track of crash log files in the app cache directory. Construction first deletes reports
 * older than 30 days and trims the rest to the five newest, then scans for crash files into
 * mCrashes. popLastLogFile deletes the files handed out earlier, then pops one file and records it
 * as reported, so it is deleted on the next pop or rescan. onCrashAdded repeats the scan.
 */
package com.norletor.enw.kapp.board.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Stack;

public class KappReportHelper {

    /**
     * Used only for pruning; the scan in checkCacheFolderForCrashes uses 11 to 13 digits.
     */
    private static final String PATTERN = "^crash_[0-9]{5,13}.txt";
    private static final int MAX_REPORTS_COUNT = 5;
    /**
     * 86400 s per day × 30 days × 1000 = 2,592,000,000 ms; the L suffixes keep this in long, where
     * int would overflow.
     */
    private static final long MAX_REPORTS_LIVE_TIME = 86400L * 30L * 1000L;
    private static final String TAG = "KappReportHelper";
    private Stack<File> mCrashes;
    /**
     * Files already handed out by popLastLogFile, which wait for deletion in cleanUp.
     */
    private Stack<File> mReportedCrashes;
    private Context mContext;

    public KappReportHelper(Context context) {
        mContext = context;
        mCrashes = new Stack<>();
        mReportedCrashes = new Stack<>();
        // Pruning runs before the scan, so deleted files never enter mCrashes.
        removeOldCrashReports();
        checkCacheFolderForCrashes();
    }

    public File popLastLogFile() {
        cleanUp();
        // An empty stack yields null, and that null is still pushed; cleanUp skips null entries.
        File logFile = mCrashes.isEmpty() ? null : mCrashes.pop();
        mReportedCrashes.push(logFile);
        return logFile;
    }

    public void onCrashAdded() {
        checkCacheFolderForCrashes();
    }

    //remove all reported crash log files
    private void cleanUp() {
        if (mReportedCrashes == null) {
            return;
        }
        for (File file : mReportedCrashes) {
            if (file != null) {
                Log.d(TAG, "removed reported file: " + file.getName());
                file.delete();
            }
        }
        mReportedCrashes.clear();
    }

    private void checkCacheFolderForCrashes() {
        Log.d(TAG, "checkCacheFolderForCrashes()");
        // Deleting handed-out files before the rescan stops them from being listed again.
        cleanUp();
        mCrashes.clear();
        File crashCacheDir = mContext.getCacheDir();
        if (crashCacheDir.exists()) {
            File[] files = crashCacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().matches("^crash_[0-9]{11,13}.txt")) {
                        Log.d(TAG, "found crash report file: " + file);
                        mCrashes.add(file);
                    }
                }
            }
        }
    }

    //reports exceeding the report live time or too many reports in cache folder, remove some of them
    private void removeOldCrashReports() {
        final File crashCacheDir = mContext.getCacheDir();
        if (!crashCacheDir.exists()) {
            return;
        }
        File[] files = crashCacheDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().matches(PATTERN);
            }
        });

        if (files == null) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        for (File file : files) {
            Log.d(TAG, String.format("removeOldCrashReports fname : %1$s lastaccess %2$d timedif: %3$d livetime: %4$d", file.getName(), file.lastModified(), (currentTime - file.lastModified()), MAX_REPORTS_LIVE_TIME));
            // Example: a file modified 31 days ago gives 2,678,400,000 ms, which exceeds
            // 2,592,000,000, so it is deleted.
            if ((currentTime - file.lastModified()) > MAX_REPORTS_LIVE_TIME) {
                Log.d(TAG, "deleted old file " + file.getName());
                if (file != null) file.delete();
            }
        }

        // The directory is listed again because the deletions above changed its contents.
        files = crashCacheDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().matches(PATTERN);
            }
        });

        //still too many report, remove some
        if (files != null && files.length > MAX_REPORTS_COUNT) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File obj1, File obj2) {
                    return obj1.lastModified() < obj2.lastModified() ? -1 : 1;
                }
            });

            // The array is sorted oldest first, so with 8 files this deletes indices 0 to 2 and
            // keeps the 5 newest.
            for (int i = 0; i < files.length - MAX_REPORTS_COUNT; i++) {
                if (files[i] != null) {
                    Log.d(TAG, "too many crash reports,deleted file: " + files[i].getName());
                    files[i].delete();
                }
            }
        }

    }

}
