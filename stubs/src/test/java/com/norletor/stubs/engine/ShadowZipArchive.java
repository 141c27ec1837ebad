package com.norletor.stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the zip archive natives of the bindings engine (cwb-bindings-android): an archive
 * is kept in memory under a new non-zero handle (0 when the archive's folder does not exist), and
 * its entries are copies of the files inserted into it.
 */
@Implements(className = "com.norletor.bindings.ziparchive.ZipArchive", isInAndroidSdk = false)
public class ShadowZipArchive {
    private static final AtomicLong lastHandle = new AtomicLong();
    private static final Map<Long, Map<String, byte[]>> archives = new ConcurrentHashMap<>();

    @Implementation
    protected long createArchive(String path) {
        File parent = new File(path).getAbsoluteFile().getParentFile();
        if (parent == null || !parent.isDirectory()) {
            return 0;
        }
        long handle = lastHandle.incrementAndGet();
        archives.put(handle, new LinkedHashMap<>());
        return handle;
    }

    @Implementation
    protected void close(long handle) {
        archives.remove(handle);
    }

    @Implementation
    protected void insertFile(long handle, String entryName, String filePath) throws IOException {
        archives.get(handle).put(entryName, Files.readAllBytes(new File(filePath).toPath()));
    }

    @Implementation
    protected void extractFile(long handle, String entryName, String destDirPath, String destName) throws IOException {
        File destDir = new File(destDirPath);
        destDir.mkdirs();
        Files.write(new File(destDir, destName).toPath(), archives.get(handle).get(entryName));
    }

    @Implementation
    protected String listEntries(long handle) {
        return String.join("\n", archives.get(handle).keySet());
    }
}
