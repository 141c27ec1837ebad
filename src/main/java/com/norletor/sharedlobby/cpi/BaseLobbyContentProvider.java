package com.norletor.sharedlobby.cpi;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Base class for content providers which support the content provider
 * interface (CPI) used by Shared Lobby.
 * 
 * <p>
 * Subclasses implement the abstract methods to complete the CPI
 * implementation. The URIs are matched against the authority declared for the
 * provider.
 * 
 * <p>
 * Subclasses must either override {@link #getContentType()} or add a
 * {@code Content-Type} meta-data entry to the provider declaration.
 */
public abstract class BaseLobbyContentProvider extends ContentProvider {
    private static final String TAG = BaseLobbyContentProvider.class
            .getSimpleName();

    /**
     * getType appends a list name to this prefix, giving for example "vnd.smart.lobby/entryList".
     */
    public static final String BASE_LOBBY_CONTENT_TYPE = "vnd.smart.lobby/";

    // Matcher ids.
    protected static final int ID_FILTERS = 1;
    protected static final int ID_ENTRIES = 2;
    protected static final int ID_CONTENT = 3;
    protected static final int ID_THUMBNAIL = 4;
    protected static final int ID_SORT_CRITERIA = 5;
    protected static final int ID_SINGLE_ENTRY = 6;
    protected static final int ID_SETTINGS = 7;
    protected static final int ID_ENTRY_METADATA = 8;
    protected static final int ID_CONTENT_TRANSFER = 9;
    protected static final int ID_FILES = 10;
    protected static final int ID_ENTRIES_APP_SOURCE = 11;

    // URI suffixes.
    protected static final String THUMBNAIL_SUFFIX = "/thumbnail";
    protected static final String CONTENT_SUFFIX = "/content";
    protected static final String CONTENT_TRANSFER_SUFFIX = "/content.transfer";
    protected static final String METADATA_SUFFIX = "/metadata";
    protected static final String FILES_SUFFIX = "/files";

    // URI paths.
    protected static final String FILTERS_PATH = "filters";
    protected static final String SORT_PATH = "sortCriteria";
    protected static final String ENTRIES_PATH = "entries";
    protected static final String ENTRIES_WITH_APP_SOURCE_PATH = "entries_app";
    protected static final String SETTINGS_PATH = "settings";
    /**
     * In UriMatcher, "#" matches only a numeric segment, so entries/42 matches and entries/abc
     * does not. Because of this, ContentUris.parseId on these URIs sees digits.
     */
    protected static final String ENTRIES_d_PATH = ENTRIES_PATH + "/#";
    protected static final String ENTRIES_d_THUMBNAIL = ENTRIES_d_PATH
            + THUMBNAIL_SUFFIX;
    protected static final String ENTRIES_d_CONTENT_PATH = ENTRIES_d_PATH
            + CONTENT_SUFFIX;
    protected static final String ENTRIES_d_CONTENT_TRANSFER_PATH = ENTRIES_d_PATH
            + CONTENT_TRANSFER_SUFFIX;
    protected static final String ENTRIES_d_METADATA = ENTRIES_d_PATH
            + METADATA_SUFFIX;
    /**
     * "*" matches any single segment, so the file name is not checked by the matcher. openFile
     * validates it with isSingleFileName instead.
     */
    protected static final String ENTRIES_d_FILES = ENTRIES_d_PATH
            + FILES_SUFFIX + "/*";

    /**
     * This is filled in onCreate. Until then every match is NO_MATCH, and query, getType and
     * openFile all return null.
     */
    protected final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * onUpdate sets modelUpdated while notifications are off. enableNotifications turns the
     * deferred updates into one notification.
     */
    protected boolean notificationsEnabled = true;
    protected boolean modelUpdated;

    private Uri baseUri;

    // Background thread for file close callbacks and deferred notifications.
    private Handler handler;
    private HandlerThread handlerThread;

    /**
     * Subclasses implement this to build a cursor with the available entries.
     * @param selectionArgs the selection arguments of the query
     * @return the cursor for the available entries.
     */
    protected abstract Cursor buildEntriesCursor(String[] selectionArgs);

    /**
     * Subclasses may override this to build a cursor with the available
     * filters that can be queried.
     * <p>
     * By default this implementation returns null, indicating that filters are
     * not supported.
     * @return the cursor of filters available
     */
    protected Cursor buildFiltersCursor() {
        return null;
    }

    /**
     * Subclasses may override this to build a cursor with the sort criteria
     * supported by the provider.
     * <p>
     * By default this implementation returns null, indicating that there are
     * no sort criteria.
     * @return the cursor of sort criteria available
     */
    protected Cursor buildSortCursor() {
        return null;
    }

    /**
     * Subclasses implement this to build a cursor with the configuration
     * settings for the provider.
     * @param projection the projection of the query
     * @param selection the selection of the query
     * @param selectionArgs the selection arguments of the query
     * @param sortOrder the sort order of the query
     * @return a cursor of settings for this content provider
     */
    protected abstract Cursor buildSettingsCursor(String[] projection,
            String selection, String[] selectionArgs, String sortOrder);

    /**
     * Subclasses implement this to build a cursor of entries that reflect the
     * specified projection, selection, selection arguments and sort order.
     */
    protected abstract Cursor buildEntryCursor(String projection[],
            String selection, String[] selectionArgs, String sortOrder);

    /**
     * Subclasses implement this to map an entry ID and path to a file.
     * @param entryId The ID derived from the URI.
     * @param path The path beyond the entry: {@code thumbnail},
     *            {@code content}, {@code content.transfer} or
     *            {@code files/<name>}.
     * @param writeRequest If true, the file is being opened for writing.
     * @return the file backing the requested path
     */
    protected abstract File getFileForEntry(long entryId, String path,
            boolean writeRequest);

    /**
     * Called when a {@code content.transfer} file that was opened is closed.
     * @param uri The URI of the file which was updated
     * @param path The file that was being observed.
     */
    protected abstract void stopObserving(Uri uri, File path);

    /**
     * Called when a {@code content.transfer} file is opened.
     * @param uri The URI of the file being updated.
     * @param path The file to start observing.
     */
    protected abstract void startObserving(Uri uri, File path);

    /**
     * Called when a {@code content.transfer} file has been closed, after
     * {@link #moveContentTransferToContent(long)}.
     */
    protected abstract void onContentTransfered();

    /**
     * Called when a {@code content.transfer} file has been closed, so that the
     * transferred file can be moved to the main content file.
     * @param id The ID of the content entry.
     */
    protected abstract void moveContentTransferToContent(long id);

    /**
     * Subclasses implement this to build a cursor for the entry with the
     * specified id.
     * @param entryId The ID derived from the query URI.
     */
    protected abstract Cursor queryByID(long entryId);

    /**
     * Called when the content of an entry is opened for writing. By default
     * this does nothing.
     * @param uri The URI of the entry being updated.
     */
    protected void updateLastModified(Uri uri) {
    }

    @Override
    public boolean onCreate() {
        // Requires the provider to be resolvable through getProviderInfo, because getBaseAuthority
        // has no fallback when it returns null.
        String authority = getBaseAuthority();

        baseUri = Uri.parse("content://" + authority);
        matcher.addURI(authority, FILTERS_PATH, ID_FILTERS);
        matcher.addURI(authority, SORT_PATH, ID_SORT_CRITERIA);
        matcher.addURI(authority, ENTRIES_PATH, ID_ENTRIES);
        matcher.addURI(authority, ENTRIES_WITH_APP_SOURCE_PATH,
                ID_ENTRIES_APP_SOURCE);
        matcher.addURI(authority, ENTRIES_d_PATH, ID_SINGLE_ENTRY);
        matcher.addURI(authority, ENTRIES_d_CONTENT_PATH, ID_CONTENT);
        matcher.addURI(authority, ENTRIES_d_CONTENT_TRANSFER_PATH,
                ID_CONTENT_TRANSFER);
        matcher.addURI(authority, ENTRIES_d_THUMBNAIL, ID_THUMBNAIL);
        matcher.addURI(authority, ENTRIES_d_METADATA, ID_ENTRY_METADATA);
        matcher.addURI(authority, SETTINGS_PATH, ID_SETTINGS);
        matcher.addURI(authority, ENTRIES_d_FILES, ID_FILES);

        // The thread must be started before getLooper, which blocks until the looper exists.
        handlerThread = new HandlerThread("LobbyContentProvider");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        return true;
    }

    @Override
    public void shutdown() {
        // quitSafely still runs messages already queued, including pending close callbacks.
        // Anything posted after this point is dropped.
        handlerThread.quitSafely();
        super.shutdown();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Log.d(TAG, "query: " + uri);
        // Unmatched URIs return null, and so do matched IDs that are only openable as files
        // (content, thumbnail, metadata, files).
        switch (matcher.match(uri)) {
        case ID_FILTERS:
            return buildFiltersCursor();
        case ID_ENTRIES:
            return buildEntryCursor(projection, selection, selectionArgs,
                    sortOrder);
        case ID_ENTRIES_APP_SOURCE:
            return buildEntriesCursor(selectionArgs);
        case ID_SETTINGS:
            return buildSettingsCursor(projection, selection, selectionArgs,
                    sortOrder);
        case ID_SINGLE_ENTRY: {
            // The "#" pattern guarantees a numeric last segment, so parseId does not throw here.
            Long id = ContentUris.parseId(uri);
            if (id == null) {
                return null;
            }
            return queryByID(id);
        }
        case ID_SORT_CRITERIA:
            return buildSortCursor();
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        Log.d(TAG, "getType(): " + uri);
        // Only list URIs and content URIs have a type. Single entries, thumbnails, metadata and
        // files return null.
        switch (matcher.match(uri)) {
        case ID_FILTERS:
            return BASE_LOBBY_CONTENT_TYPE + "filterList";
        case ID_ENTRIES:
            return BASE_LOBBY_CONTENT_TYPE + "entryList";
        case ID_CONTENT:
        case ID_CONTENT_TRANSFER:
            return getContentType();
        }
        return null;
    }

    /**
     * Never returns null. A missing provider info or missing metadata gives an empty Bundle, so
     * callers can read keys directly.
     */
    protected Bundle getMetadataBundle() {
        ProviderInfo info = getProviderInfo();
        if (info == null) {
            return new Bundle();
        }
        Bundle meta = info.metaData;
        Log.d(TAG, "metadata: " + meta);
        if (meta == null) {
            return new Bundle();
        }
        return meta;
    }

    protected ProviderInfo getProviderInfo() {
        // The component name uses the canonical class name. The provider must therefore be
        // declared in the manifest under the concrete subclass's name, or null is returned.
        ComponentName component = new ComponentName(getContext()
                .getPackageName(), getClass().getCanonicalName());
        try {
            return getContext().getPackageManager().getProviderInfo(component,
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Unable to get provider info: ", e);
            return null;
        }
    }

    protected String getBaseAuthority() {
        return getProviderInfo().authority;
    }

    /**
     * Reads the "Content-Type" meta-data entry. If it is absent, getType returns null for content
     * and content.transfer URIs.
     */
    protected String getContentType() {
        Bundle meta = getMetadataBundle();
        String contentType = meta.getString("Content-Type");
        Log.d(TAG, "Content type for provider: " + contentType);
        if (contentType != null) {
            return contentType;
        }
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        Log.d(TAG, "openFile: " + uri + " --> " + mode);

        // Maps the mode string to ParcelFileDescriptor bits. "rw" gives WRITE_ONLY | CREATE |
        // READ_ONLY, and the two access bits together equal MODE_READ_WRITE. "rwt" adds TRUNCATE,
        // and "wa" adds APPEND.
        int modeBits = 0;
        boolean write = false;
        // This is set to false for thumbnails and files, so updateLastModified runs only for
        // content and content.transfer writes.
        boolean writeContent = true;
        boolean writeRequest = mode.contains("w");
        if (writeRequest) {
            write = true;
            modeBits |= ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_CREATE;
            if (mode.contains("t")) {
                // Truncate as well
                modeBits |= ParcelFileDescriptor.MODE_TRUNCATE;
            }
        }
        if (mode.contains("r")) {
            modeBits |= ParcelFileDescriptor.MODE_READ_ONLY;
        }
        // "+" or "a" counts as a write even without "w", so such opens also keep their close
        // listener.
        if (mode.contains("+") || mode.contains("a")) {
            modeBits |= ParcelFileDescriptor.MODE_APPEND;
            write = true;
        }

        String path;
        Uri actualUri;
        ParcelFileDescriptor.OnCloseListener listener;
        switch (matcher.match(uri)) {
        case ID_THUMBNAIL:
            Log.d(TAG, "Matches thumbnail");
            String uriThumb = uri.toString();
            actualUri = Uri.parse(uriThumb.substring(0, uriThumb.length()
                    - THUMBNAIL_SUFFIX.length()));
            path = "thumbnail";
            listener = new ParcelFileDescriptor.OnCloseListener() {
                @Override
                public void onClose(IOException e) {
                    // Propagate updates to Shared Lobby
                    Log.d(TAG,
                            "Thumbnail updated.  Will notify content observers.");
                    getContext().getContentResolver().notifyChange(uri, null);
                }
            };
            writeContent = false;
            break;
        case ID_CONTENT:
            Log.d(TAG, "Content");
            String uriContent = uri.toString();
            actualUri = Uri.parse(uriContent.substring(0, uriContent.length()
                    - CONTENT_SUFFIX.length()));
            path = "content";
            listener = new ParcelFileDescriptor.OnCloseListener() {
                @Override
                public void onClose(IOException e) {
                    // Propagate updates to Shared Lobby
                    Log.d(TAG,
                            "Content updated.  Will notify content observers.");
                    getContext().getContentResolver().notifyChange(uri, null);
                }
            };
            break;
        case ID_CONTENT_TRANSFER:
            Log.d(TAG, "Content transfer");
            String uriContentTransfer = uri.toString();
            actualUri = Uri.parse(uriContentTransfer.substring(0,
                    uriContentTransfer.length()
                            - CONTENT_TRANSFER_SUFFIX.length()));
            // The ID is parsed here because the close listener below needs it before the shared
            // parse that follows the switch.
            final long id = ContentUris.parseId(actualUri);
            path = "content.transfer";
            final File transferFile = getFileForEntry(id, path, write);
            if (write) {
                startObserving(uri, transferFile);
            }
            // The close order matters. Observation stops before the transfer file is moved into
            // content, and onContentTransfered and the notification come only after the move.
            listener = new ParcelFileDescriptor.OnCloseListener() {
                @Override
                public void onClose(IOException e) {
                    stopObserving(uri, transferFile);
                    if (e != null) {
                        Log.e(TAG, "Content transfer closed with error", e);
                        return;
                    }
                    moveContentTransferToContent(id);
                    onContentTransfered();
                    // Propagate updates to Shared Lobby
                    Log.d(TAG,
                            "Content updated.  Will notify content observers.");
                    getContext().getContentResolver().notifyChange(uri, null);
                }
            };
            break;
        case ID_FILES:
            Log.d(TAG, "Matches file");
            String uriFile = uri.toString();
            // Path segments are already decoded, so an encoded "/" or ".." in the name is caught
            // by isSingleFileName.
            List<String> segments = uri.getPathSegments();
            int size = segments.size();
            String fileName = segments.get(size - 1);
            if (!isSingleFileName(fileName)) {
                throw new FileNotFoundException("Invalid file name: " + uri);
            }
            // For .../entries/42/files/a.png, path is "files/a.png". Cutting the URI before
            // "/files/" leaves .../entries/42, and its last segment gives ID 42.
            path = segments.get(size - 2) + File.separator
                    + fileName;
            actualUri = Uri.parse(uriFile.substring(0,
                    uriFile.lastIndexOf(FILES_SUFFIX + "/")));
            listener = new ParcelFileDescriptor.OnCloseListener() {
                @Override
                public void onClose(IOException e) {
                    Log.d(TAG, "File updated.  Will notify content observers.");

                    getContext().getContentResolver().notifyChange(uri, null);
                }
            };
            writeContent = false;
            break;
        default:
            Log.d(TAG, "No match URL: " + uri);
            return null;
        }
        long entryId = ContentUris.parseId(actualUri);
        if (write && writeContent) {
            // Let the subclass record that the entry is being modified.
            updateLastModified(actualUri);
        }
        // Read-only opens get no listener, so closing them sends no notification.
        if (!write) {
            listener = null; // Only set listeners for actual file writes/closes
        }
        File f = getFileForEntry(entryId, path, write);
        Log.d(TAG, "Path mapping: " + f + " exists: " + f.exists() + " size = "
                + f.length());
        try {
            if (listener != null) {
                // With a listener, onClose runs on the handler thread once the client closes its
                // descriptor.
                return ParcelFileDescriptor.open(f, modeBits, handler,
                        listener);
            }
            return ParcelFileDescriptor.open(f, modeBits);
        } catch (FileNotFoundException e1) {
            throw e1;
        } catch (IOException e2) {
            Log.e(TAG, "Unable to open stream for " + f, e2);
            return null;
        }
    }

    /**
     * Accepts only a single path component. Empty strings, "." and "..", either separator, and NUL
     * are all rejected, so the name cannot leave the entry's files directory.
     */
    private static boolean isSingleFileName(String name) {
        return name != null && !name.isEmpty() && !".".equals(name)
                && !"..".equals(name) && name.indexOf('/') < 0
                && name.indexOf(File.separatorChar) < 0
                && name.indexOf('\0') < 0;
    }

    protected void disableNotifications() {
        // Clearing modelUpdated means only updates made while notifications are disabled trigger
        // the later flush.
        notificationsEnabled = false;
        modelUpdated = false;
    }

    protected void enableNotifications() {
        notificationsEnabled = true;
        // However many updates were deferred, one notification is posted for baseUri, and it runs
        // on the handler thread.
        if (modelUpdated) {
            modelUpdated = false;
            Runnable updateTask = new Runnable() {
                @Override
                public void run() {
                    getContext().getContentResolver().notifyChange(baseUri,
                            null);
                }
            };
            handler.post(updateTask);
        }
    }

    /**
     * Subclasses should call this whenever the model has been updated.
     * @param uri The Uri corresponding to the resource's element which changed.
     */
    protected void onUpdate(Uri uri) {
        // Defer the notification when there is no context or notifications
        // are disabled.
        if (getContext() == null || !notificationsEnabled) {
            // With no context the update is also only recorded. It is sent only on the next
            // enableNotifications call.
            modelUpdated = true;
        } else {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
