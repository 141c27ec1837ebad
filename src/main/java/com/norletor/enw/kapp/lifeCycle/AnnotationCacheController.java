/*
 * Persists workspace annotations as text in one private app file and restores them later. Saving
 * asks the workspace to serialize its annotations, then, on the handler's thread, waits for the
 * result and writes it only if no cache file exists yet. Loading reads the file on the caller's
 * thread and posts a runnable to the UI handler, which restores the text into the workspace and
 * then deletes the file. The file's presence is the state: a written cache is kept until a restore
 * succeeds or ClearAnnotationCacheState is called. A flag shared with the posted runnable lets one
 * pending load be dropped.
 */
package com.norletor.enw.kapp.lifeCycle;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.norletor.enw.whiteboardlite.IAsyncWorkspaceLite;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.Future;

/**
 * Saves the workspace annotations to a cache file and restores them from it.
 */
public class AnnotationCacheController {

    /**
     * Handler whose thread runs the posted load runnable, including the runnable's re-posts while
     * no workspace is set.
     */
    private Handler _uiThreadHandler;
    private IAsyncWorkspaceLite _workspace;
    /**
     * Used both for the File field and for openFileInput, openFileOutput and deleteFile, so every
     * call refers to the same file in the app's files directory.
     */
    private final static String FILE_NAME = "cached_ink.txt";
    private File _file;
    private final Context _appContext;
    /**
     * Set by cancelOutstandingLoadAnnotationCacheOperation, then read and reset by the next load
     * runnable to run, so one call cancels exactly one load; if no load runs, it stays set and
     * cancels a later one.
     */
    private boolean _cancelOutstandingLoadAnnotationCacheOperation = false;

    static final String TAG = "whiteboard";

    public AnnotationCacheController(Context context, Handler uiThreadHandler) {
        _appContext = context;
        _uiThreadHandler = uiThreadHandler;
        _file = new File(_appContext.getFilesDir(), FILE_NAME);
    }

    public void setWorkspace(IAsyncWorkspaceLite workspace) {
        _workspace = workspace;
    }

    /**
     * Uses the handler passed in, not the stored one, and returns without doing anything if either
     * the workspace or that handler is null.
     */
    public void SaveAnnotationCache(Handler uiThreadHandler) {
        Log.d(TAG, "SaveAnnotationCache");
        if (_workspace == null || uiThreadHandler == null) {
            Log.d(TAG, "Workspace is null. Skipping saving procedure!");
            return;
        }

        // Serialization is requested on the calling thread, but waiting and writing happen in the
        // posted task, so this method returns before the file is written.
        final Future<String> restoreFuture = _workspace.saveAnnotationCache();
        uiThreadHandler.post(() -> {
            try {
                if (restoreFuture != null && !restoreFuture.isCancelled()) {
                    // Blocks the handler's thread until the workspace finishes serializing; a null
                    // result writes nothing.
                    String anno_JSon = restoreFuture.get();
                    if (anno_JSon != null) {
                        // An existing cache is never overwritten, so the first save after a
                        // restore or clear is kept until the file is removed again.
                        if (!AnnotationCacheAlreadyExists()) {
                            FileOutputStream fos = null;
                            try {
                                fos = _appContext.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
                                // Encoded with the platform default charset, which is also what
                                // the InputStreamReader in LoadAnnotationCache decodes with.
                                fos.write(anno_JSon.getBytes());
                            } catch (Exception e) {
                                Log.e(TAG, "SaveAnnotationCache failed.", e);
                                // A partly written cache would be restored later and would keep
                                // the next save from writing.
                                _appContext.deleteFile(FILE_NAME);
                            } finally {
                                if (fos != null) {
                                    try {
                                        fos.flush();
                                        // sync pushes the written bytes to the storage device
                                        // before the stream is closed.
                                        fos.getFD().sync();
                                        fos.close();
                                    } catch (IOException e) {
                                        Log.e(TAG, "IO Error during close/flush stream or sync buffer", e);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Also catches the failures of get(), such as an interrupted wait or a failed
                // serialization, so nothing is written in those cases.
                Log.e(TAG, "SaveAnnotationCache failed.", e);
            }
        });
    }

    /**
     * Only marks the next load runnable to run as cancelled; the cache file is left in place.
     */
    public void cancelOutstandingLoadAnnotationCacheOperation() {
        _cancelOutstandingLoadAnnotationCacheOperation = true;
    }

    /**
     * Reads the cache file and posts its content to be restored into the
     * workspace on the UI thread.
     */
    public void LoadAnnotationCache() {
        Log.d("LoadAnnotationCache", "LoadAnnotationCache");
        String anno_JSon = new String();
        try {
            FileInputStream fis = _appContext.openFileInput(FILE_NAME);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are appended without separators, so line breaks in the file are dropped from
            // the restored text.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            isr.close();
            anno_JSon = sb.toString();
            if (anno_JSon != null) {
                LoadAnnotationCacheRunnable loadAnnoRunnable = new LoadAnnotationCacheRunnable(anno_JSon);
                // Posted even when the file is empty, in which case the runnable restores an empty
                // string.
                _uiThreadHandler.post(loadAnnoRunnable);
            }
        } catch (FileNotFoundException e) {
            // A missing file is the normal no-cache case and posts nothing.
            Log.e(TAG, "LoadAnnotationCache did not load as there was no cache file saved.");
        } catch (Exception e) {
            Log.e(TAG, "LoadAnnotationCache failed.", e);
        }
    }

    /**
     * Deletes the cache file if it exists.
     */
    public void ClearAnnotationCacheState() {
        if (AnnotationCacheAlreadyExists()) {
            _appContext.deleteFile(FILE_NAME);
        }
    }

    /**
     * Presence is tested by opening the file: a not-found error means false, and once the open
     * succeeds the answer is true even if closing fails.
     */
    public boolean AnnotationCacheAlreadyExists() {
        FileInputStream fis;
        try {
            fis = _appContext.openFileInput(FILE_NAME);
        } catch (FileNotFoundException e) {
            return false;
        }
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    private class LoadAnnotationCacheRunnable implements Runnable {

        String _anno_Json;

        public LoadAnnotationCacheRunnable(String anno_Json) {
            _anno_Json = anno_Json;
        }

        @Override
        public void run() {
            // The flag is checked on every run, including re-posted ones, so a cancel also stops a
            // load that is waiting for a workspace.
            if (_cancelOutstandingLoadAnnotationCacheOperation) {
                _cancelOutstandingLoadAnnotationCacheOperation = false;
                Log.i(TAG, "LoadAnnotationCache: cancel outstanding load annotation cache operation");
                return;
            }

            // With no workspace yet, the runnable re-posts itself to the end of the handler queue
            // and retries on each run until setWorkspace is called or the load is cancelled.
            if (_workspace == null) {
                // workspace is not ready yet. Delay processing.
                _uiThreadHandler.post(this);
            } else {
                try {
                    // Waiting on the future keeps the file until the restore finishes; if the
                    // restore fails, the delete is skipped and the cache stays for a later load.
                    Future<Void> restoreFuture = _workspace.restoreAnnotationCache(_anno_Json, true);
                    restoreFuture.get();
                    ClearAnnotationCacheState();
                } catch (Exception e) {
                    Log.e(TAG, "LoadAnnotationCache failed.", e);
                }
            }
        }
    }
}
