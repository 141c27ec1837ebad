/*
 * Moves the lobby.db database file once, from the app's private database directory to the shared
 * files directory, and records completion in a private SharedPreferences flag. The old file is
 * deleted only after a copy whose length matches. The flag becomes true only when both copy and
 * delete succeed, so a failed run is tried again on the next call. A missing old file just sets
 * the flag.
 */
package com.norletor.sharedlobby.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.norletor.commonframework.SMARTDirs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class WBDbMigration {
    private static final String TAG = "SharedDbMigration";
    private static final String KEY_IS_MIGRATED = "is_migration_done";

    private WBDbMigration() {
    }

    public static boolean migrate(Context context) {
        SharedPreferences spref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // The stored flag is checked before the old file, so after a successful run the file
        // system is not touched.
        boolean migrationDone = spref.getBoolean(KEY_IS_MIGRATED, false);
        File oldPath = context.getDatabasePath("lobby.db");
        if (migrationDone) {
            Log.d(TAG, "kappWhiteboard DB migration has been already done. Omitting...");
            return true;
        }
        if (!oldPath.exists()) {
            Log.d(TAG, "Nothing to migrate. Old db doesn't exist! Omitting...");
            spref.edit().putBoolean(KEY_IS_MIGRATED, true).apply();
            return true;
        }

        // FileOutputStream without append overwrites any lobby.db already at the destination.
        final File newPath = new File(SMARTDirs.getSMARTSharedFilesDir(), "lobby.db");
        boolean res = copyFile(oldPath, newPath);
        boolean del = false;
        if (res) {
            del = oldPath.delete();
        }
        migrationDone = res && del;
        spref.edit().putBoolean(KEY_IS_MIGRATED, migrationDone).apply();
        Log.d(TAG, "kappWhiteboard DB " + (res ? "was" : "wasn't") + " moved to new place. DB migration " +
                (migrationDone ? "OK" : "error"));
        return migrationDone;
    }


    /**
     * Creates a copy of a file.
     *
     * @param src  path to source file
     * @param dest path to destination file
     * @return TRUE if copy operation successful
     */
    private static boolean copyFile(final File src, final File dest) {

        if (!src.exists()) {
            return false;
        }
        final File destDir = dest.getParentFile();
        if (!destDir.exists()) {
            if (!destDir.mkdirs()) {
                return false;
            }
        }
        boolean copySuccess;

        FileInputStream is = null;
        FileOutputStream os = null;
        try {
            is = new FileInputStream(src);
            os = new FileOutputStream(dest);
            writeBytes(is, os);
            // Success means the destination exists and its length equals the source's.
            copySuccess = dest.exists() && dest.length() == src.length();
            Log.d(TAG, ((copySuccess) ? "File copied successfully" : "File copied with errors"));
        } catch (IOException e) {
            Log.e(TAG, "Failed to copy! ", e);
            copySuccess = false;
        } finally {
            closeQuietly(is);
            // The destination is made readable and writable for all users, whether or not the copy
            // succeeded.
            dest.setWritable(true, false);
            dest.setReadable(true, false);

            // Delete broken file
            if (!closeQuietly(os)) {
                dest.delete();
                copySuccess = false;
            }
        }
        return copySuccess;
    }

    /**
     * Copies bytes from input stream to output stream
     *
     * @param in            input stream representation of internal data
     * @param outputStream  output stream representation a disk file
     * @throws IOException if an IO error occurs during saving or write operation
     */
    private static void writeBytes(InputStream in, OutputStream outputStream) throws IOException {
        // Copies in 4096-byte chunks, writing only the bytes each read returned.
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = in.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
    }

    /**
     * True only when flush, file sync and close all succeed; false for null, so callers treat an
     * unopened stream as a failure.
     */
    private static boolean closeQuietly(OutputStream os) {
        if (os != null) {
            try {
                os.flush();
                if (os instanceof FileOutputStream) {
                    ((FileOutputStream) os).getFD().sync();
                }
                os.close();
                return true;
            } catch (IOException e) {
                Log.e(TAG, "Could not close OutputStream" + e);
            }
        }
        return false;

    }

    private static boolean closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
                return true;
            } catch (IOException e) {
                Log.e(TAG, "Could not close InputStream" + e);
            }
        }
        return false;
    }
}
