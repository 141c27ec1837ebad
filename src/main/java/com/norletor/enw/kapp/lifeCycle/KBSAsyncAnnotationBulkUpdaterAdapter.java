/*
 * Adapts the workspace library's bulk updater to the app-side adapter interface by passing each
 * call straight through.
 */
package com.norletor.enw.kapp.lifeCycle;

import com.norletor.enw.kapp.board.util.IAsyncAnnotationBulkUpdaterAdapter;
import com.norletor.enw.whiteboardlite.IAsyncAnnotationBulkUpdater;

import java.util.concurrent.Future;

/**
 * Locally employed IAsyncAnnotationBulkUpdater wrapper.
 */
public class KBSAsyncAnnotationBulkUpdaterAdapter implements IAsyncAnnotationBulkUpdaterAdapter {
    IAsyncAnnotationBulkUpdater mAnnotationBulkUpdater;

    public KBSAsyncAnnotationBulkUpdaterAdapter(IAsyncAnnotationBulkUpdater annotationBulkUpdater) {
        mAnnotationBulkUpdater = annotationBulkUpdater;
    }

    @Override
    public Future<Void> resetAnnotationsTimeCode(long timeInMS) {
        // Returns the wrapped updater's future unchanged, so callers wait on the library's own
        // operation.
        return mAnnotationBulkUpdater.resetAnnotationsTimeCode(timeInMS);
    }
}
