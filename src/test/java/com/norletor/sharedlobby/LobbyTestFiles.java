/*
 * Helpers shared by the lobby tests: the provider's base URI, UTF-8 conversion between strings and
 * streams or files, and a clean-up of the shared folder between tests.
 */
package com.norletor.sharedlobby;

import android.net.Uri;

import com.norletor.sharedlobby.db.LobbySQLiteStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Shared helpers of the lobby tests. */
final class LobbyTestFiles {
    static final Uri BASE_URI = Uri.parse("content://com.norletor.enw.kapp.whiteboard");

    private LobbyTestFiles() {
    }

    static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the whole stream and closes it, so callers can pass a provider stream inline without
     * closing it themselves.
     */
    static String read(InputStream in) throws IOException {
        try (InputStream is = in) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Closes the stream after writing, which also closes the FileOutputStream that write(File,
     * ...) opens.
     */
    static void write(OutputStream out, String text) throws IOException {
        try (OutputStream os = out) {
            os.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    static void write(File file, String text) throws IOException {
        // Missing parent folders are created first, so a nested path such as 999/content can be
        // written in one call.
        file.getParentFile().mkdirs();
        write(new FileOutputStream(file), text);
    }

    /**
     * The lobby caches its shared folder and entry folders in statics that outlive a test, while
     * every test starts with a new database: entry folders left by an earlier test are removed.
     */
    static void deleteEntryFolders() {
        File[] files = new File(LobbySQLiteStore.getSmartFilesDir()).listFiles();
        for (File file : files == null ? new File[0] : files) {
            // Files whose names begin with the database name are kept, so the store file and any
            // file named after it survive. Everything else, folders included, is removed.
            if (!file.getName().startsWith(LobbySQLiteStore.DATABASE_NAME)) {
                deleteRecursively(file);
            }
        }
    }

    /**
     * Children are deleted before their folder because File.delete removes only empty folders.
     * listFiles returns null for a plain file, which ends the recursion there.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            deleteRecursively(child);
        }
        file.delete();
    }
}
