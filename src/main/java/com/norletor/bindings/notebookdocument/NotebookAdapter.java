package com.norletor.bindings.notebookdocument;

import com.norletor.bindings.notebookdocument.cwb.v1.CWBPageFactory;
import com.norletor.bindings.notebookdocument.cwb.v1.NotebookPageFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * NotebookAdapter provides access to the native implementation which opens
 * a notebook file and exposes its pages and resources.
 *
 * Page loading is synchronous and will be done from thread, called in #NotebookAdapter.loadPage
 *
 */
public class NotebookAdapter
{
    static { com.norletor.bindings.CwbBindings.initialize(); }
    /**
     * Settings copied into every page factory this adapter creates. Both lists start empty, so a
     * default Options can be passed on without null fields.
     */
    public static class Options
    {
        /**
         * Enables whitelist of properties, which should be kept as backreference records
         */
        public List<Integer> enableBackreferenceProperties;

        /**
         * List of supported widget schemas
         */
        public List<String> supportedWidgets;

        public Options()
        {
            enableBackreferenceProperties = new ArrayList<>();
            supportedWidgets = new ArrayList<>();
        }
    }

    /**
     * Builds an instance of {@link NotebookPageFactory} to pass to a loadPage call
     *
     * Configured with {@link Options} passed in the constructor
     *
     * @return an instance of NotebookPageFactory
     */
    public CWBPageFactory createPageFactory()
    {
        // Each call creates a new factory with its own native handle. The caller owns it and must
        // call close() on it. The factory gets the option lists held by this adapter, which are
        // the same list objects the caller passed in, not copies.
        return new NotebookPageFactory(_options);
    }

    /**
     * Returns last occurred error if any.
     */
    public String getLastError()
    {
        throwIfClosed();

        // A handle left by a failed open still passes throwIfClosed, so the reason for the failure
        // can be read here.
        return getLastError(nativeHandle);
    }

    /**
     * Checks if file is opened and facade can be used
     */
    private boolean isOpen() {
        // The handle is checked first, so the native isOpen is never called with 0.
        return nativeHandle != 0 && isOpen(nativeHandle);
    }

    /**
     * Opens a notebook file and parses its structure
     *
     * @param filePath Path to the notebook file
     * @param workingDir Path to a directory, where inserted resources will be stored
     */
    public boolean open(
            String filePath,
            String workingDir)
    {
        Objects.requireNonNull(filePath, "File shouldn't be null");
        Objects.requireNonNull(workingDir, "Working directory shouldn't be null");

        // Only a file the native side reports as open blocks this call. A handle left by a failed
        // open does not.
        if (isOpen()) {
            throw new IllegalStateException("File already opened. Create a new adapter object to open a new file.");
        }

        // A new native instance is created on every open attempt. close() is what releases it, and
        // an instance left by an earlier failed open is released here first.
        close();
        nativeHandle = initialize();
        workingDirectory = new File(workingDir);
        // The MD5 check against the working directory runs before the native side opens the file.
        Md5Synchronizer synchronizer = new Md5Synchronizer(workingDirectory);
        synchronizer.checkMd5ForFile(new File(filePath));
        // On false, nativeHandle stays non-zero, so getLastError can still report why the open
        // failed.
        return open (nativeHandle, filePath, workingDir ) ;
    }

    /**
     * Closes file
     */
    public void close() {
        // Repeated calls do nothing. Zeroing the handle makes every guarded method throw from then
        // on.
        if (nativeHandle != 0)
        {
            // false keeps the working directory and its stored resources on disk.
            close(nativeHandle, false);
            nativeHandle = 0;
        }
    }

    private void close(long nativeHandle, boolean deleteWorkingDirectory) {
        // The native close runs while the handle is still valid. destroy comes last, and the
        // handle must not be used after it.
        close(nativeHandle);
        destroy(nativeHandle);
        if (deleteWorkingDirectory) {
            Md5Synchronizer.delete(workingDirectory);
        }
    }

    /**
     * Returns notebook title
     */
    public String getTitle()
    {
        throwIfClosed();

        return getTitle(nativeHandle);
    }

    /**
     * Works without an open file. A null path returns an empty string without calling native code.
     */
    public static String getTitle(String filePath)
    {
        if (filePath == null)
        {
            return "";
        }

        return NotebookAdapter.getTitleStatic(filePath);
    }

    /**
     * Get file path for preview image.
     */
    public String getPreviewFilePath()
    {
        throwIfClosed();

        return getPreviewFilePath(nativeHandle);
    }

    /**
     * Returns structure with information about number of pages per group and title for each group
     */
    public PageGroupsDescriptor getPageGroupsDescriptor()
    {
        throwIfClosed();

        return getPageGroupsDescriptor(nativeHandle);
    }

    /**
     * Returns a non-owning pointer to a Base64EncodedImageResourceManager
     * which provides lookup functionality for mapping resource names to
     * base64 encoded strings.
     */
    public long getUnsafePointerToBase64EncodedImageResourceManager() {
        // The returned address does not own anything. It must not be used after close() has
        // destroyed the native handle.
        throwIfClosed();

        return getUnsafePointerToBase64EncodedImageResourceManager(nativeHandle);
    }

    /**
     *
     * Gets resource id for resource with passed name
     *
     * @param resourceName name of resource
     * @return resource id of the resource
     */
    public String getResource(String resourceName)
    {
        throwIfClosed();

        return getResource(nativeHandle, resourceName);
    }

    /**
     * Checks if resource is unsupported
     *
     * @return true if resource is unsupported, otherwize false
     */
    public boolean isUnsupportedResource(String resourceName)
    {
        throwIfClosed();

        return isUnsupportedResource(nativeHandle, resourceName);
    }

    /**
     * Returns size of page.svg for the specified page
     *
     * @param groupIndex group index in group list
     * @param pageIndex page index in page group
     * @return Size of page.svg file
     */
    public long getPageSVGSize(int groupIndex, int pageIndex)
    {
        throwIfClosed();

        return getPageSVGSize(nativeHandle, groupIndex, pageIndex);
    }

    /**
     * Get page id for passed page indexes
     *
     * @param groupIndex group index in group list
     * @param pageIndex page index in page group
     * @return UUID of specified page
     */
    public UUID getPageId(int groupIndex, int pageIndex)
    {
        throwIfClosed();

        // UUID.fromString throws IllegalArgumentException if the native id is not a well-formed
        // UUID string.
        return UUID.fromString(getPageId(nativeHandle, groupIndex, pageIndex));
    }


    /**
     * Loads content of page, using passed PageLayer#Content.
     *
     * @param groupIndex group index in group list
     * @param pageIndex page index in page group
     * @param layer PageLayer#Content for loaded page
     * @param pageFactory IPageFactory which provides functionality to create page record builders for different page components
     * @return true if page contents has been successfully loaded otherwize false
     */
    public boolean loadPage(
            int groupIndex,
            int pageIndex ,
            PageLayer layer ,
            IPageFactory pageFactory )
    {
        throwIfClosed();

        // Runs synchronously on the calling thread. Results are delivered through pageFactory.
        return loadPage (nativeHandle, groupIndex, pageIndex, layer, pageFactory);
    }


    /**
     * Retrieves list of currently loaded resources.
     *
     * @param nameIdPairs A map to fill with loaded resource names and ids.
     * @return True if there are any loaded resources.
     */
    public boolean getLoadedResources(Map<String, String> nameIdPairs)
    {
        throwIfClosed();

        // The native side adds its entries to the caller's map.
        return getLoadedResources(nativeHandle, nameIdPairs);
    }

    /**
     * Only checks for a zero handle. An adapter that was never opened throws the same "already
     * closed" message.
     */
    private void throwIfClosed(){
        if (nativeHandle == 0){
            throw new IllegalStateException("NotebookAdapter is already closed.");
        }
    }

    private static native long initialize();
    private static native void  destroy( long handle );
    private static native boolean open(
            long handle,
            String fileName,
            String notebookDirName );

    private static native void close(long handle );
    private static native String getLastError( long handle );

    public NotebookAdapter() {
        _options = new Options();
    }

    // Create a NotebookAdapter. Note that this has no native handle/paired Native NotebookAdapter.
    public NotebookAdapter(Options options) {
        _options = new Options();
        _options.enableBackreferenceProperties = options.enableBackreferenceProperties;
        _options.supportedWidgets = options.supportedWidgets;
    }

    private static native boolean loadPage(
            long handle,
            int groupIndex,
            int pageIndex ,
            PageLayer layer,
            IPageFactory pageFactory );

    static private native String getTitleStatic(String filePath);

    private static native boolean getLoadedResources(long handle, Map<String, String> nameIdPairs );

    private static native boolean isOpen(long handle );

    private static native String getPreviewFilePath(long handle );

    private static native String getPageId(long handle, int groupIndex, int pageIndex );

    private static native long getPageSVGSize(
            long handle,
            int groupIndex,
            int pageIndex );

    private static native boolean isUnsupportedResource( long handle, String resourceName );

    private static native String getResource( long handle, String resourceName );

    private static native String getTitle( long handle ) ;

    private static native PageGroupsDescriptor getPageGroupsDescriptor(long handle );

    private static native long getUnsafePointerToBase64EncodedImageResourceManager(long handle);
    /**
     * 0 means there is no native instance: never opened, or closed.
     */
    private long nativeHandle;
    private Options _options;
    private File workingDirectory;
}
