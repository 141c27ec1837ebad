package com.norletor.commonframework;

import android.os.Environment;

import java.io.File;

public final class SMARTDirs {
    private static final String SHARED_FILES_DIR_NAME = "SMARTSharedFiles";

    private SMARTDirs() {
    }

    /**
     * The directory that all users of the board share. The path ends with a separator, so callers
     * may append a file name to it.
     */
    public static String getSMARTSharedFilesDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), SHARED_FILES_DIR_NAME);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir.getPath() + File.separator;
    }
}
