/*
 * Pairs a lobby entry read from a provider cursor row with a lazy-loading entry at the same entry
 * URI. Row values are read from the copy taken from the cursor, while writes, file access,
 * metadata and delete are passed to the lazy entry, which talks to the provider. Setters and
 * autosave calls also update the inherited copy, so this object's getters show the change without
 * requerying the cursor.
 */
package com.norletor.sharedlobby.cpi;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.norletor.sharedlobby.db.CursorLobbyEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An entry read from a row of a lobby content provider's cursor. Its files, metadata and changes
 * go through the entry's URIs.
 */
public class ContentProviderCursorLobbyEntry extends CursorLobbyEntry {

    /**
     * Built from the base URI and the row's id; the provider calls made by this class go through
     * it.
     */
    private final ContentProviderLazyLoadCursorLobbyEntry provided;

    public ContentProviderCursorLobbyEntry(Context context, Cursor cursor, Uri baseUri) {
        super(context, cursor);
        // Runs after super has read the row, so the inherited id is already set when the entry URI
        // is built.
        provided = new ContentProviderLazyLoadCursorLobbyEntry(context.getContentResolver(),
                LobbyContentProviderUtils.entryUriFromBaseUri(baseUri, id));
    }

    public Uri getThumbnailURI() {
        return provided.getFileUri(BaseLobbyContentProvider.THUMBNAIL_SUFFIX);
    }

    @Override
    public void setDescription(String description) {
        // The provider is written first; the local copy then mirrors the new value for later
        // reads.
        provided.setDescription(description);
        this.description = description;
    }

    @Override
    public void setPath(String path) {
        provided.setPath(path);
        this.path = path;
    }

    @Override
    public boolean beginAutosave() {
        // The local flag is set only when the provider reports an updated row.
        if (!provided.beginAutosave()) {
            return false;
        }
        autosave = true;
        return true;
    }

    @Override
    public void commitAutosave() {
        provided.commitAutosave();
        // Cleared whatever the provider did, since commitAutosave returns no result to check.
        autosave = false;
    }

    @Override
    public void revertAutosave() {
        provided.revertAutosave();
        autosave = false;
    }

    @Override
    public boolean writeThumbnail(InputStream img) {
        return provided.writeThumbnail(img);
    }

    @Override
    public InputStream getThumbnailStream() throws IOException {
        return provided.getThumbnailStream();
    }

    @Override
    public InputStream getContent() throws IOException {
        return provided.getContent();
    }

    @Override
    public boolean writeContent(InputStream content) {
        return provided.writeContent(content);
    }

    @Override
    public OutputStream writeContent(Integer totalSize) throws IOException {
        return provided.writeContent(totalSize);
    }

    @Override
    public OutputStream continueContent(boolean append) throws IOException {
        return provided.continueContent(append);
    }

    @Override
    public void writeMetadata(String key, String value) {
        provided.writeMetadata(key, value);
    }

    @Override
    public String readMetadata(String key) {
        return provided.readMetadata(key);
    }

    @Override
    public InputStream getFileStream(String name) throws IOException {
        return provided.getFileStream(name);
    }

    @Override
    public boolean writeStreamToFile(InputStream content, String name) {
        return provided.writeStreamToFile(content, name);
    }

    @Override
    public boolean delete() {
        return provided.delete();
    }
}
