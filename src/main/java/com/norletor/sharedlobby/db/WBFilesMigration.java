/*
 * Moves whiteboard entry folders once from the app's internal files directory into a shared root
 * directory, and writes a meta-file for each entry that the whiteboard content provider knows.
 * migrate reads a done-flag from shared preferences, lists the digit-named folders and loads an
 * entry-ID-to-source map from the provider. It then walks each folder with copyFileOrDirectory,
 * which copies files through copyFile, deletes each source file once its copy has the same length,
 * and creates a meta-file whenever a file named content lands in an entry folder. The provider map
 * and the meta-file counter are static state shared by these calls, so migrate must fill them
 * before the walk starts.
 */
package com.norletor.sharedlobby.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public final class WBFilesMigration {

    private static final String TAG = "WBFilesMigration";
    private static final String KAPP_FILE_EXTRA_URI = "content://com.norletor.enw.kapp.whiteboard/entries_app";
    private static final String NEW_ROOT_DIR = LobbySQLiteStore.getSmartFilesDir();
    private static final String HIDDEN_FILE_PREFIX = ".";
    private static final String CONTENT_FILE_NAME = "content";
    private static final String DOT_REGEXP = "\\.";
    private static final String DIGITS_REGEXP = "\\d+";
    /**
     * Filled by migrate before the copy walk and read by createMetaFileFromEntryPath during it.
     */
    private static Map<Long, EntryDataHolder> entryAppSources;
    /**
     * Counts meta-files created during one migrate run; it is reset at the start and compared at
     * the end with the number of folders the provider knows.
     */
    private static long totalCopiedEntries = 0;

    private static class EntryDataHolder {
        final String appSource;
        final String fileName;

        EntryDataHolder(String app, String fileName) {
            appSource = app;
            this.fileName = fileName;
        }
    }

    private WBFilesMigration() { }

    /**
     * Check if files were migrated before using flag in SP.
     * If it wasn't, then find all the folders in internal Android storage
     * with entry ID name (those are entries) and recursively copy them into
     * storage that can be accessed by other apps.
     */
    public static void migrate(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        final boolean isMigrated = prefs.getBoolean(TAG, false);
        final File internalAppStorage = context.getFilesDir();

        if (isMigrated) {
            Log.d(TAG, "Migration WB files done. Returning...");
            return;
        }

        // A folder counts as an entry only if its whole name is digits: 123 matches, while 123a or
        // .123 do not, because matches needs the full name to fit.
        FilenameFilter folders = (File dir, String name) ->
                new File(dir, name).isDirectory() && name.matches(DIGITS_REGEXP) ;
        String[] wbEntries = internalAppStorage.list(folders);
        // A null result or no entry folders returns without writing the flag, so the scan runs
        // again on the next call.
        if (wbEntries == null || wbEntries.length == 0) {
            return;
        }

        entryAppSources = getAppSourceForEntry(context);
        // Copies only the matched digit-named folders, which are renamed to hidden ones.
        final String destRoot = new File(NEW_ROOT_DIR, internalAppStorage.getName()).getPath();
        totalCopiedEntries = 0;
        int knownEntries = 0;
        for (final String wbEntry : wbEntries) {
            copyFileOrDirectory(new File(internalAppStorage, wbEntry).getPath(), destRoot);
            // Only folders with a provider row are counted, so folders the provider doesn't know
            // cannot block success.
            if (entryAppSources.containsKey(Long.valueOf(wbEntry))) {
                knownEntries++;
            }
        }
        // Success needs a meta-file for every folder found here of an entry the provider reports.
        // Otherwise the flag stays false and the next launch retries, finding only sources that
        // were not yet deleted.
        boolean isSuccess = totalCopiedEntries == knownEntries;
        prefs.edit().putBoolean(TAG, isSuccess).apply();
        Log.d(TAG, "WB entries " + (isSuccess ? "were" : "weren't") + " migrated." +
                " Total files: " + entryAppSources.size() +
                " copied files: " + totalCopiedEntries);
    }

    /**
     * Recursively mirrors src under dest. A file is copied, and once the copy's length equals the
     * source's the source file is deleted; directories themselves are left in place. Any
     * exception, including a non-numeric entry ID thrown from createMetaFileFromEntryPath, is
     * logged and ends only the current call, so sibling files in the parent loop are still
     * processed.
     */
    private static void copyFileOrDirectory(String src, String dest) {
        try {
            final File srcFile = new File(src);
            final String srcFileName = srcFile.getName();
            File destFile = new File(dest, srcFileName);

            if (!srcFile.isDirectory()) {
                copyFile(srcFile, destFile);
                // This is also true when dest already existed with the same length, because
                // copyFile skips existing targets; the source is then deleted as well.
                boolean isCopied = destFile.exists() && srcFile.length() == destFile.length();

                if (isCopied) {
                    // A file named content marks an entry folder; its parent is the hidden entry
                    // folder, whose name gives the entry ID for the meta-file.
                    if (CONTENT_FILE_NAME.equals(destFile.getName())) {
                        final boolean wasMetaCreated =
                                createMetaFileFromEntryPath(destFile.getParent());
                        if (wasMetaCreated) {
                            totalCopiedEntries++;
                        }
                        Log.d(TAG, "Entry dir: " + destFile.toString() + " was created! " +
                                "Meta-file created: " + wasMetaCreated);
                    }
                    Log.d(TAG, "WB file: " + destFile.toString() + " copied successfully." +
                            " Removing original file: " + srcFile.toString());
                    srcFile.delete();
                }

            } else {
                // Only digit-named folders get the hidden dot prefix and an explicit mkdirs; other
                // subfolders keep their name and are created by copyFile when their first file is
                // copied.
                if (srcFileName.matches(DIGITS_REGEXP)) {
                    destFile = new File(dest, HIDDEN_FILE_PREFIX + srcFile.getName());
                    destFile.mkdirs();
                }

                final File[] files = srcFile.listFiles();
                // listFiles returns null on an I/O error, and then nothing below this folder is
                // copied.
                if (files == null) {
                    return;
                }

                for (final File file : files) {
                    copyFileOrDirectory(file.getPath(), destFile.getPath());
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Error during moving files", e);
        }
    }

    /**
     * Creates missing parent folders, then copies only when dst does not yet exist. A read or
     * write error is logged, not thrown, so the caller's length check decides whether the source
     * gets deleted.
     */
    private static void copyFile(File src, File dst) throws Exception {
        if (!dst.getParentFile().exists())
            dst.getParentFile().mkdirs();

        if (!dst.exists() && dst.length() <= 0) {
            dst.createNewFile();

            try (FileChannel source = new FileInputStream(src).getChannel();
                 FileChannel destination = new FileOutputStream(dst).getChannel()) {
                // Copies source.size() bytes from offset 0 in a single transfer.
                destination.transferFrom(source, 0, source.size());
            } catch (Exception e) {
                Log.e(TAG, "Error during reading source: " + src.getAbsolutePath() +
                        " or writing dest: " + dst.getAbsolutePath() + " file", e);
            }

        }
    }

    /**
     * Example: path NEW_ROOT_DIR/files/.123 gives the last segment .123; the dots are stripped to
     * 123, and entry 123's source and file name are looked up. Returns false when the entry is
     * unknown or has no app source; a segment that isn't a number makes parseLong throw to the
     * caller.
     */
    private static boolean createMetaFileFromEntryPath(String path) {
        final String lastSegment = Uri.parse(path).getLastPathSegment();
        if (lastSegment == null) {
            return false;
        }
        final String entryIdAsString = lastSegment.replaceAll(DOT_REGEXP, "");
        if (entryIdAsString == null) {
            return false;
        }
        final long entryId = Long.parseLong(entryIdAsString);
        final EntryDataHolder dataHolder = entryAppSources.get(entryId);

        if (dataHolder == null || dataHolder.appSource == null) {
            return false;
        }

        final boolean isMetaCreated = MetaFileHelper.createWBMetaFile(
                path, dataHolder.appSource, dataHolder.fileName);
        Log.d(TAG, "MetaFile for " + path + (isMetaCreated ? " was" : " wasn't") + " created");
        return isMetaCreated;
    }

    /**
     * Query KAPP content provider to get all the entries
     * with application which created/saved them.
     * If there's no provider present, return an empty map;
     * if the query fails, return the entries read so far.
     */
    private static Map<Long, EntryDataHolder> getAppSourceForEntry(Context context) {
        Map<Long, EntryDataHolder> entriesWithAppSources = new HashMap<>();
        Uri sourceUri = Uri.parse(KAPP_FILE_EXTRA_URI);

        try (Cursor cursor = context.getContentResolver().query(
                sourceUri, null, null, new String[] { "%", "AppSource" }, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Column 0 is the entry ID, column 2 the file name and column 3 the app
                    // source; a repeated ID keeps the last row read.
                    final long entryId = cursor.getInt(0);
                    final String fileName = cursor.getString(2);
                    final String appSource = cursor.getString(3);
                    entriesWithAppSources.put(entryId, new EntryDataHolder(appSource, fileName));
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Couldn't retrieve WB entry!", e);
        }

        return entriesWithAppSources;
    }

}
