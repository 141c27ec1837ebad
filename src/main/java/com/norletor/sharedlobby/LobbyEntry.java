package com.norletor.sharedlobby;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * One saved whiteboard: its row (description, path, group, dates, autosave state) and its files
 * (content, thumbnail, metadata and named extra files).
 */
public interface LobbyEntry {

    long getID();

    String getDescription();

    String getDescriptionWithPrefix();

    String getDescriptionWithPrefix(boolean showPrefix);

    void setDescription(String description);

    String getPath();

    void setPath(String path);

    String getGroupName();

    Date getLastModified();

    long getThumbnailTimestamp();

    /**
     * 0-100 while content is transferred, 100 when done, -1 if unknown and -2 if not supported.
     */
    int getContentProgress();

    boolean isAutosave();

    boolean beginAutosave();

    void commitAutosave();

    void revertAutosave();

    Bitmap getThumbnail(int width, int height);

    boolean writeThumbnail(Bitmap thumbnail);

    boolean writeThumbnail(InputStream thumbnail);

    InputStream getThumbnailStream() throws IOException;

    InputStream getContent() throws IOException;

    boolean writeContent(InputStream content);

    /**
     * Opens the transfer file for content of the given expected size.
     */
    OutputStream writeContent(Integer totalSize) throws IOException;

    OutputStream continueContent(boolean append) throws IOException;

    void writeMetadata(String key, String value);

    String readMetadata(String key);

    InputStream getFileStream(String name) throws IOException;

    boolean writeStreamToFile(InputStream content, String name);

    Bitmap getImageFromFile(String name);

    boolean writeImageToFile(Bitmap image, String name);

    boolean delete();
}
