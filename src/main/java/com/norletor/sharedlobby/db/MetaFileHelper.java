package com.norletor.sharedlobby.db;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

/**
 * Static helper to create meta files for WB files.
 */
public final class MetaFileHelper {

    private static final String TAG = "MetaFileHelper";
    private static final String FILE_EXT_SEPARATOR = ".";
    private static final String APPSOURCE_ACETATE = "Acetate";
    private static final String APPSOURCE_WHITEBOARD = "Whiteboard";

    private static final String DATE_FORMAT = "MM/dd/yyyy hh:mm:ss a"; //Eg. "08/14/2018 05:57:20 PM"

    /**
     * Creates a meta file named after the given extension in the given directory. The file holds the
     * given name, or a generated Whiteboard title with the current date and time if the name is empty.
     *
     * @param dirPath   path of the directory where the meta file will reside
     * @param extension extension of the WB file
     * @param name      title written to the meta file
     * @return true if a meta file already exists or was successfully created
     */
    public static boolean createWBMetaFile(final String dirPath, final String extension, final String name) {
        // A null extension fails at once, before the directory is listed or anything is created.
        if (extension == null) {
            return false;
        }
        // Any regular file whose name ends in "." plus the extension counts as an existing meta
        // file. If the directory cannot be listed, listFiles returns null and creation goes ahead.
        final File[] metaFiles = new File(dirPath).listFiles(
                /*Filter Function*/pathname -> pathname.isFile() && pathname.getName().endsWith(FILE_EXT_SEPARATOR + extension));
        if (metaFiles != null && metaFiles.length > 0) {
            // A meta file already exists
            return true;
        }
        FileOutputStream fileOutStream = null;
        try {
            // The file name is only the dot and the extension, for example ".Whiteboard" or
            // ".Acetate".
            final File metaFile = new File(dirPath, FILE_EXT_SEPARATOR + extension);
            metaFile.createNewFile();
            // Passing false truncates any earlier content rather than appending to it.
            fileOutStream = new FileOutputStream(metaFile, false);

            String title = name;
            if (TextUtils.isEmpty(title)) {
                // The generated title always starts with "Whiteboard", even for Acetate meta
                // files, for example "Whiteboard 08/14/2018 05:57:20 PM".
                title = APPSOURCE_WHITEBOARD + " " + (new SimpleDateFormat(DATE_FORMAT))
                        .format(System.currentTimeMillis());
            }
            // getBytes uses the platform default charset.
            fileOutStream.write(title.getBytes());

            // The finally block still runs before this value is returned. Flush, sync or close
            // errors there are only logged and do not change the result.
            return true;
        } catch (Exception ex) {
            Log.e(TAG, "Error during saving meta-file.", ex);
        } finally {
            if (fileOutStream != null) {
                try {
                    fileOutStream.flush();
                    fileOutStream.getFD().sync();
                    fileOutStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "IO Error during close/flush stream or sync buffer", e);
                }
            }
        }
        // Reached only after an exception in the try block.
        return false;
    }

    public static boolean createAcetateMetaFile(final String dirPath, String name) {
        return createWBMetaFile(dirPath, APPSOURCE_ACETATE, name);
    }

    public static boolean createWhiteboardMetaFile(final String dirPath, String name) {
        return createWBMetaFile(dirPath, APPSOURCE_WHITEBOARD, name);
    }
}
