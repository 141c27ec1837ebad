/*
 * Caches the provider row in plain fields guarded by the loaded flag: each getter calls load(),
 * and update, transfer, compress and delete clear the flag so the following getter queries again.
 * Writes never set the cached fields themselves. Bitmaps are encoded as PNG or decoded with
 * BitmapFactory, autosave steps travel as an update carrying an action code, and metadata is a set
 * of key/value rows at one sub-URI.
 */
package com.norletor.sharedlobby.cpi;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.norletor.sharedlobby.LobbyEntry;
import com.norletor.sharedlobby.db.CursorLobbyEntry;
import com.norletor.sharedlobby.db.LobbySQLiteStore;
import com.norletor.sharedlobby.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;

/**
 * An entry of a lobby content provider, addressed by its entry URI. The row is read through the
 * URI when a value is first needed and again after each change made here; files and metadata go
 * through the entry's sub-URIs.
 */
public class ContentProviderLazyLoadCursorLobbyEntry implements LobbyEntry {
    private static final String TAG = ContentProviderLazyLoadCursorLobbyEntry.class.getSimpleName();

    /**
     * Update key whose value is one of the autosave step codes below.
     */
    private static final String AUTOSAVE_ACTION = "autosaveAction";
    private static final int AUTOSAVE_BEGIN = 1;
    private static final int AUTOSAVE_COMMIT = 2;
    private static final int AUTOSAVE_REVERT = 3;

    private final ContentResolver resolver;
    private final Uri entryUri;

    /**
     * False until the row is read, and again after any change made through this object.
     */
    private boolean loaded;
    private boolean exists;
    private String description;
    private String path;
    private String groupName;
    private long lastModified;
    private long thumbnailTimestamp;
    private int contentProgress;
    private boolean autosave;

    public ContentProviderLazyLoadCursorLobbyEntry(ContentResolver resolver, Uri entryUri) {
        this.resolver = resolver;
        this.entryUri = entryUri;
    }

    public boolean exists() {
        load();
        return exists;
    }

    private void load() {
        if (loaded) {
            return;
        }
        // Set before querying, so a missing row is not queried again by every getter; only a
        // change made here clears it.
        loaded = true;
        try (Cursor c = resolver.query(entryUri, null, null, null, null)) {
            // A null cursor or no first row means the entry is gone; the cached values are then
            // left as they were.
            exists = c != null && c.moveToFirst();
            if (!exists) {
                return;
            }
            description = c.getString(c.getColumnIndex(LobbySQLiteStore.COLUMN_SHORT_DESC));
            path = c.getString(c.getColumnIndex(LobbySQLiteStore.COLUMN_PATH));
            groupName = c.getString(c.getColumnIndex(LobbySQLiteStore.COLUMN_GROUP_NAME));
            lastModified = c.getLong(c.getColumnIndex(LobbySQLiteStore.COLUMN_MODIFIED_DATE));
            int thumbIndex = c.getColumnIndex(LobbySQLiteStore.COLUMN_THUMBNAIL_TIMESTAMP);
            // Optional columns: without them the timestamp is 0 and the progress is -2, meaning
            // not supported.
            thumbnailTimestamp = thumbIndex < 0 ? 0 : c.getLong(thumbIndex);
            int progressIndex = c.getColumnIndex(LobbySQLiteStore.COLUMN_CONTENT_PROGRESS);
            contentProgress = progressIndex < 0 ? -2 : c.getInt(progressIndex);
            int autosaveIndex = c.getColumnIndex(LobbySQLiteStore.COLUMN_AUTOSAVE_DATE);
            // The entry counts as autosaving while its autosave date is non-null; no column means
            // false.
            autosave = autosaveIndex >= 0 && !c.isNull(autosaveIndex);
        }
    }

    /**
     * @param suffix one of the provider's entry URI suffixes, such as "/content"
     */
    Uri getFileUri(String suffix) {
        // Plain string concatenation, so the suffix must start with '/': an entry URI ending in /5
        // plus /content ends in /5/content.
        return Uri.parse(entryUri + suffix);
    }

    private Uri getMetadataUri() {
        return getFileUri(BaseLobbyContentProvider.METADATA_SUFFIX);
    }

    private int update(ContentValues values) {
        // Cleared first, so the next getter re-reads the row whether or not the update matched
        // anything.
        loaded = false;
        return resolver.update(entryUri, values, null, null);
    }

    /**
     * An update carrying only the action code; returns the number of rows the provider reports as
     * updated.
     */
    private int autosaveAction(int action) {
        ContentValues values = new ContentValues();
        values.put(AUTOSAVE_ACTION, action);
        return update(values);
    }

    /**
     * Copies the stream into the file opened with "wt", which truncates the old contents. An
     * IOException or runtime failure is logged and reported as false, and either way the cache is
     * dropped.
     */
    private boolean transfer(InputStream in, String suffix) {
        try {
            StreamUtils.transferStream(in, resolver.openOutputStream(getFileUri(suffix), "wt"));
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to write " + suffix + " of " + entryUri, e);
            return false;
        } finally {
            loaded = false;
        }
    }

    /**
     * Encodes as PNG into the file opened for a truncating write; PNG is lossless, so the quality
     * 0 has no effect. The stream is closed before the result returns.
     */
    private boolean compress(Bitmap image, String suffix) {
        try (OutputStream out = resolver.openOutputStream(getFileUri(suffix), "wt")) {
            return image.compress(Bitmap.CompressFormat.PNG, 0, out);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to write " + suffix + " of " + entryUri, e);
            return false;
        } finally {
            loaded = false;
        }
    }

    /**
     * Uri.encode escapes every character outside the unreserved set, so a name stays one path
     * segment: "a b/c" becomes "a%20b%2Fc".
     */
    private static String extraFile(String name) {
        return BaseLobbyContentProvider.FILES_SUFFIX + "/" + Uri.encode(name);
    }

    /**
     * A null stream gives null, and BitmapFactory returns null for data it cannot decode. Only
     * closing the stream can throw here, and that failure is logged.
     */
    private Bitmap decode(InputStream in) {
        if (in == null) {
            return null;
        }
        try (InputStream is = in) {
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            Log.d(TAG, "Unable to decode bitmap of " + entryUri, e);
            return null;
        }
    }

    @Override
    public long getID() {
        return ContentUris.parseId(entryUri);
    }

    /**
     * The stored description, or the date and time of the last change when none is stored.
     */
    @Override
    public String getDescription() {
        load();
        if (description != null) {
            return description;
        }
        // The fallback formats the last-modified time with the default locale's short date and
        // medium time.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(getLastModified());
    }

    @Override
    public String getDescriptionWithPrefix() {
        return getDescriptionWithPrefix(false);
    }

    @Override
    public String getDescriptionWithPrefix(boolean showPrefix) {
        return showPrefix ? CursorLobbyEntry.SCREENSHOT_PREFIX + getDescription() : getDescription();
    }

    @Override
    public void setDescription(String description) {
        ContentValues values = new ContentValues();
        // The cached description is not set here; the update drops the cache, so the next read
        // returns what the provider stored, and a stored null falls back to the date.
        values.put(LobbySQLiteStore.COLUMN_SHORT_DESC, description);
        update(values);
    }

    @Override
    public String getPath() {
        load();
        return path;
    }

    @Override
    public void setPath(String path) {
        ContentValues values = new ContentValues();
        values.put(LobbySQLiteStore.COLUMN_PATH, path);
        update(values);
    }

    @Override
    public String getGroupName() {
        load();
        return groupName;
    }

    @Override
    public Date getLastModified() {
        load();
        return new Date(lastModified);
    }

    @Override
    public long getThumbnailTimestamp() {
        load();
        return thumbnailTimestamp;
    }

    @Override
    public int getContentProgress() {
        load();
        return contentProgress;
    }

    @Override
    public boolean isAutosave() {
        load();
        return autosave;
    }

    @Override
    public boolean beginAutosave() {
        // True only when the provider reports at least one updated row; commit and revert ignore
        // the count.
        return autosaveAction(AUTOSAVE_BEGIN) > 0;
    }

    @Override
    public void commitAutosave() {
        autosaveAction(AUTOSAVE_COMMIT);
    }

    @Override
    public void revertAutosave() {
        autosaveAction(AUTOSAVE_REVERT);
    }

    @Override
    public Bitmap getThumbnail(int width, int height) {
        try {
            // A missing or undecodable image gives null; createScaledBitmap stretches it to
            // exactly width by height, with filtering, ignoring its aspect ratio.
            Bitmap thumbnail = decode(getThumbnailStream());
            return thumbnail == null ? null : Bitmap.createScaledBitmap(thumbnail, width, height, true);
        } catch (IOException e) {
            Log.d(TAG, "No thumbnail for " + entryUri, e);
            return null;
        }
    }

    @Override
    public boolean writeThumbnail(Bitmap thumbnail) {
        return compress(thumbnail, BaseLobbyContentProvider.THUMBNAIL_SUFFIX);
    }

    @Override
    public boolean writeThumbnail(InputStream thumbnail) {
        return transfer(thumbnail, BaseLobbyContentProvider.THUMBNAIL_SUFFIX);
    }

    @Override
    public InputStream getThumbnailStream() throws IOException {
        return resolver.openInputStream(getFileUri(BaseLobbyContentProvider.THUMBNAIL_SUFFIX));
    }

    @Override
    public InputStream getContent() throws IOException {
        return resolver.openInputStream(getFileUri(BaseLobbyContentProvider.CONTENT_SUFFIX));
    }

    @Override
    public boolean writeContent(InputStream content) {
        return transfer(content, BaseLobbyContentProvider.CONTENT_SUFFIX);
    }

    /**
     * The provider moves the transfer file over the content once the returned stream is closed.
     */
    @Override
    public OutputStream writeContent(Integer totalSize) throws IOException {
        // A null size skips the update; otherwise the expected size is sent first, and that update
        // also drops the cache.
        if (totalSize != null) {
            ContentValues values = new ContentValues();
            values.put("ExpectedContentSize", totalSize);
            update(values);
        }
        return resolver.openOutputStream(getFileUri(BaseLobbyContentProvider.CONTENT_TRANSFER_SUFFIX), "wt");
    }

    @Override
    public OutputStream continueContent(boolean append) throws IOException {
        // "wa" appends to the existing content file and "wt" truncates it; unlike
        // writeContent(Integer), this writes the content file directly.
        return resolver.openOutputStream(getFileUri(BaseLobbyContentProvider.CONTENT_SUFFIX), append ? "wa" : "wt");
    }

    @Override
    public void writeMetadata(String key, String value) {
        // A null value removes the key: the delete passes the key as the only selection argument.
        if (value == null) {
            resolver.delete(getMetadataUri(), LobbyContentProviderUtils.METADATA_SELECTION, new String[]{key});
            return;
        }
        ContentValues values = new ContentValues();
        values.put(LobbySQLiteStore.METADATA_COLUMN_FIELD_NAME, key);
        values.put(LobbySQLiteStore.METADATA_COLUMN_FIELD_VALUE, value);
        resolver.insert(getMetadataUri(), values);
    }

    @Override
    public String readMetadata(String key) {
        try (Cursor c = resolver.query(getMetadataUri(), null,
                LobbyContentProviderUtils.METADATA_SELECTION, new String[]{key}, null)) {
            // Null when the provider returns no cursor or no row for the key; otherwise the first
            // row's value.
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            return c.getString(c.getColumnIndex(LobbySQLiteStore.METADATA_COLUMN_FIELD_VALUE));
        }
    }

    @Override
    public InputStream getFileStream(String name) throws IOException {
        return resolver.openInputStream(getFileUri(extraFile(name)));
    }

    @Override
    public boolean writeStreamToFile(InputStream content, String name) {
        return transfer(content, extraFile(name));
    }

    @Override
    public Bitmap getImageFromFile(String name) {
        // A missing file surfaces as the FileNotFoundException of openInputStream and, like an
        // undecodable one, gives null.
        try {
            return decode(getFileStream(name));
        } catch (IOException e) {
            Log.d(TAG, "No file " + name + " in " + entryUri, e);
            return null;
        }
    }

    @Override
    public boolean writeImageToFile(Bitmap image, String name) {
        return compress(image, extraFile(name));
    }

    @Override
    public boolean delete() {
        loaded = false;
        // The cache was dropped above; the result is true only when the provider reports at least
        // one deleted row.
        return resolver.delete(entryUri, null, null) > 0;
    }
}
