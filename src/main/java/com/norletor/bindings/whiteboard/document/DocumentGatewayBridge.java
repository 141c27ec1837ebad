/*
 * Exposes a native whiteboard document as IDocumentGateway, so callers on any thread can read and
 * change pages, page styles and annotation records. Each public method packs its arguments into a
 * FutureTask, gives that task to the IWhiteboardMethodRunner to run on the whiteboard thread, and
 * returns the same task as the caller's Future. Inside the task, UUIDs are split into their most
 * and least significant 64-bit halves. They are passed to a static native method together with the
 * native document handle and the record version given at construction. Results and exceptions of
 * the native call reach the caller only through Future.get.
 */
package com.norletor.bindings.whiteboard.document;

import com.norletor.bindings.cwbdocument.AnnotationRecordHandle;
import com.norletor.bindings.cwbdocument.AnnotationRecordListHandle;
import com.norletor.cwbdocumentapi.Brush;
import com.norletor.bindings.cwbdocument.PageRecordHandle;
import com.norletor.bindings.cwbdocument.PageStyleRecordHandle;
import com.norletor.bindings.whiteboard.IAnnotationList;
import com.norletor.enw.whiteboardlite.IWhiteboardMethodRunner;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

public class DocumentGatewayBridge implements IDocumentGateway {
    /**
     * The constructor stores the handle and its collaborators without checking them. The record
     * version is later passed unchanged to every native call, including the final free.
     */
    public DocumentGatewayBridge(long nativeHandle, ImageAssetLoader imageAssetLoader, IWhiteboardMethodRunner whiteboardMethodRunner, int cwbRecordVersion) {
        _nativeHandle = nativeHandle;
        _whiteboardMethodRunner = whiteboardMethodRunner;
        _imageAssetLoader = imageAssetLoader;
        _cwbRecordVersion = cwbRecordVersion;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();


        // Runs dispose after the superclass finalizer, so an instance that was never disposed
        // explicitly still frees its native document when it is collected.
        dispose();
    }

    public void dispose() {
        // The loader's listener is cleared before the native handle is freed. The null check lets
        // dispose run on an instance built without a loader.
        if (_imageAssetLoader != null) {
            _imageAssetLoader.setImageLoadingListener(null);
        }

        // Zeroing the handle after the free makes any later dispose call, including the one from
        // finalize, skip the native free.
        if (_nativeHandle != 0) {
            freeNativeHandle(_nativeHandle, _cwbRecordVersion);
            _nativeHandle = 0;
        }
    }

    //IDocumentGateway interface methods

    @Override
    public Future<Void> setImageLoadingListener(final IImageLoadingListener listener) {
        // Three steps run in order on the whiteboard thread: the loader gets the listener, native
        // code is given the loader, and only then is the listener recorded. If either earlier step
        // throws, the recorded listener keeps its previous value and the exception is delivered
        // through the returned Future.
        FutureTask<Void> nativeMethodRunnable = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                _imageAssetLoader.setImageLoadingListener(listener);
                // Native code receives the loader object, not the listener itself, so it reaches
                // the listener through the loader set one line above.
                setImageLoadingListener(_nativeHandle, _imageAssetLoader, _cwbRecordVersion);

                _imageLoadingListener.set(listener);
                return null;
            }
        });

        // The task is only submitted here. Callers that need the listener in place before going on
        // must wait on the returned Future.
        _whiteboardMethodRunner.executeOnWhiteboardThread(nativeMethodRunnable);

        return nativeMethodRunnable;
    }

    @Override
    public Future<Void> insertAnnotationRecord(final AnnotationRecordHandle annotationRecordHandle, final UUID pageId, final boolean addToUndoRedoStack) {
        FutureTask<Void> nativeMethodRunnable = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // _nativeHandle is read when the task runs, not when it is queued, so a dispose
                // that finishes first leaves the native call with a handle of zero. A null record
                // handle or page id throws NullPointerException inside the task, which the caller
                // sees as an ExecutionException from get. For example, page id
                // 00000000-0000-0001-0000-000000000002 is passed as msb 1 and lsb 2.
                insertAnnotationRecord(_nativeHandle, annotationRecordHandle.extractNativeHandle(), pageId.getMostSignificantBits(), pageId.getLeastSignificantBits(), addToUndoRedoStack, _cwbRecordVersion);
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(nativeMethodRunnable);

        return nativeMethodRunnable;
    }

    @Override
    public Future<Void> insertAnnotationRecordForPageStyle(final AnnotationRecordHandle annotationRecordHandle, final UUID pageStyleId) {
        FutureTask<Void> nativeMethodRunnable = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Follows the same pattern as the page insert, but is keyed by a page style id,
                // and the native signature has no undo/redo flag.
                insertAnnotationRecordForPageStyle(_nativeHandle, annotationRecordHandle.extractNativeHandle(), pageStyleId.getMostSignificantBits(),
                                                   pageStyleId.getLeastSignificantBits(), _cwbRecordVersion);
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(nativeMethodRunnable);

        return nativeMethodRunnable;
    }

    @Override
    public Future<Void> updateAnnotationRecord(final AnnotationRecordHandle annotationRecordHandle, final UUID pageId, final boolean addToUndoRedoStack) {
        FutureTask<Void> nativeMethodRunnable = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Uses the same argument order as the insert: the record's native handle, then the
                // page id halves, then the undo/redo flag.
                updateAnnotationRecord(_nativeHandle, annotationRecordHandle.extractNativeHandle(), pageId.getMostSignificantBits(), pageId.getLeastSignificantBits(),
                                       addToUndoRedoStack, _cwbRecordVersion);
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(nativeMethodRunnable);

        return nativeMethodRunnable;
    }

    @Override
    public Future<Void> updateAnnotationRecordForPageStyle(final AnnotationRecordHandle annotationRecordHandle, final UUID pageStyleId) {
        FutureTask<Void> nativeMethodRunnable = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                updateAnnotationRecordForPageStyle(_nativeHandle, annotationRecordHandle.extractNativeHandle(), pageStyleId.getMostSignificantBits(),
                                                   pageStyleId.getLeastSignificantBits(), _cwbRecordVersion);
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(nativeMethodRunnable);

        return nativeMethodRunnable;
    }

    @Override
    public Future<Void> removeAnnotationRecord(final UUID annotationId, final UUID pageId, final boolean addToUndoRedoStack) {
        FutureTask<Void> nativeMethodRunnable = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Removal identifies the annotation by id rather than by record handle, so four
                // halves are passed: annotation msb and lsb, then page msb and lsb.
                removeAnnotationRecord(_nativeHandle, annotationId.getMostSignificantBits(), annotationId.getLeastSignificantBits(), pageId.getMostSignificantBits(),
                                       pageId.getLeastSignificantBits(), addToUndoRedoStack, _cwbRecordVersion);
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(nativeMethodRunnable);

        return nativeMethodRunnable;
    }

    @Override
    public Future<Void> removeAnnotationRecordForPageStyle(final UUID annotationId, final UUID pageStyleId) {
        FutureTask<Void> nativeMethodRunnable = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Uses the same order as the page removal, with the page style id halves in place
                // of the page id halves and no undo/redo flag.
                removeAnnotationRecordForPageStyle(_nativeHandle, annotationId.getMostSignificantBits(), annotationId.getLeastSignificantBits(),
                                                   pageStyleId.getMostSignificantBits(), pageStyleId.getLeastSignificantBits(), _cwbRecordVersion);
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(nativeMethodRunnable);

        return nativeMethodRunnable;
    }

    @Override
    public Future<Void> insertPageRecord(final PageRecordHandle pageRecordHandle, final boolean addToUndoRedoStack) {
        FutureTask<Void> nativeMethodRunnable = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // A page is inserted from its record alone; no separate page id is passed to the
                // native call.
                insertPageRecord(_nativeHandle, pageRecordHandle.extractNativeHandle(), addToUndoRedoStack, _cwbRecordVersion);
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(nativeMethodRunnable);

        return nativeMethodRunnable;
    }

    @Override
    public Future<Boolean> removePage(final UUID page_id, final boolean addToUndoRedoStack) {
        FutureTask<Boolean> nativeMethodRunnable = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The Boolean returned by the native removal becomes the Future's value unchanged,
                // so callers read it through get.
                return removePage(_nativeHandle, page_id.getMostSignificantBits(), page_id.getLeastSignificantBits(), addToUndoRedoStack, _cwbRecordVersion);
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(nativeMethodRunnable);

        // The Future is returned whether or not the task has run yet. A caller that drops it also
        // drops any exception the native call throws.
        return nativeMethodRunnable;
    }

    @Override
    public Future<Void> updatePageRecordMetadata(final UUID pageId, final PageRecordHandle pageRecordHandle, final boolean addToUndoRedoStack) {
        FutureTask<Void> nativeMethodRunnable = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Unlike the annotation calls, this native signature takes the page id halves
                // before the record handle.
                updatePageRecordMetadata(_nativeHandle, pageId.getMostSignificantBits(), pageId.getLeastSignificantBits(), pageRecordHandle.extractNativeHandle(),
                                         addToUndoRedoStack, _cwbRecordVersion);
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(nativeMethodRunnable);

        return nativeMethodRunnable;
    }

    @Override
    public Future<Void> insertPageStyleRecord(final PageStyleRecordHandle pageStyleRecordHandle) {
        FutureTask<Void> nativeMethodRunnable = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // A null style record is accepted. The task skips the native call and the Future
                // completes with null, which is the same value a successful insert produces.
                if (pageStyleRecordHandle != null) {
                    insertPageStyleRecord(_nativeHandle, pageStyleRecordHandle.extractNativeHandle(), _cwbRecordVersion);
                }

                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(nativeMethodRunnable);

        return nativeMethodRunnable;
    }

    @Override
    public Future<Boolean> removePageStyle(final UUID pageStyleId) {
        FutureTask<Boolean> nativeMethodRunnable = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Returns the native Boolean unchanged, as removePage does.
                return removePageStyle(_nativeHandle, pageStyleId.getMostSignificantBits(), pageStyleId.getLeastSignificantBits(), _cwbRecordVersion);
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(nativeMethodRunnable);

        return nativeMethodRunnable;
    }

    @Override
    public Future<PageRecordHandle> getPageRecord(final UUID pageId) {
        FutureTask<PageRecordHandle> nativeMethodRunnable = new FutureTask<PageRecordHandle>(new Callable<PageRecordHandle>() {
            @Override
            public PageRecordHandle call() throws Exception {
                // The handle produced by the native lookup becomes the Future's value with no null
                // check here. What an unknown page id yields is therefore whatever the native call
                // returns.
                return getPageRecord(_nativeHandle, pageId.getMostSignificantBits(), pageId.getLeastSignificantBits(), _cwbRecordVersion);
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(nativeMethodRunnable);

        return nativeMethodRunnable;
    }

    @Override
    public Future<AnnotationRecordListHandle> getAnnotationRecords(final UUID pageId) {
        FutureTask<AnnotationRecordListHandle> nativeMethodRunnable = new FutureTask<AnnotationRecordListHandle>(new Callable<AnnotationRecordListHandle>() {
            @Override
            public AnnotationRecordListHandle call() throws Exception {
                // Returns the native list handle unchanged. The text-record and style-record
                // lookups below have the same shape but use separate native methods.
                return getAnnotationRecords(_nativeHandle, pageId.getMostSignificantBits(), pageId.getLeastSignificantBits(), _cwbRecordVersion);
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(nativeMethodRunnable);

        return nativeMethodRunnable;
    }

    @Override
    public Future<AnnotationRecordListHandle> getAnnotationTextRecords(final UUID pageId) {
        FutureTask<AnnotationRecordListHandle> nativeMethodRunnable = new FutureTask<AnnotationRecordListHandle>(new Callable<AnnotationRecordListHandle>() {
            @Override
            public AnnotationRecordListHandle call() throws Exception {
                return getAnnotationTextRecords(_nativeHandle, pageId.getMostSignificantBits(), pageId.getLeastSignificantBits(), _cwbRecordVersion);
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(nativeMethodRunnable);

        return nativeMethodRunnable;
    }

    @Override
    public Future<AnnotationRecordListHandle> getStyleAnnotationRecords(final UUID pageStyleId) {
        FutureTask<AnnotationRecordListHandle> nativeMethodRunnable = new FutureTask<AnnotationRecordListHandle>(new Callable<AnnotationRecordListHandle>() {
            @Override
            public AnnotationRecordListHandle call() throws Exception {
                // Keyed by a page style id, the same id used by insertAnnotationRecordForPageStyle
                // and updateAnnotationRecordForPageStyle.
                return getStyleAnnotationRecords(_nativeHandle, pageStyleId.getMostSignificantBits(), pageStyleId.getLeastSignificantBits(), _cwbRecordVersion);
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(nativeMethodRunnable);

        return nativeMethodRunnable;
    }

    @Override
    public Future<Void> changePageStyle(final UUID pageId, final Brush backgroundBrush, final boolean addToUndoRedoStack) {
        FutureTask<Void> nativeMethodRunnable = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The Brush object itself is passed to native code, whereas the overload below
                // identifies the new style by its id.
                changePageStyle(_nativeHandle, pageId.getMostSignificantBits(), pageId.getLeastSignificantBits(), backgroundBrush, addToUndoRedoStack,
                                _cwbRecordVersion);
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(nativeMethodRunnable);

        return nativeMethodRunnable;
    }

    @Override
    public Future<Void> changePageStyle(final UUID pageId, final UUID pageStyleId, final boolean addToUndoRedoStack) {
        FutureTask<Void> nativeMethodRunnable = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Goes through the native method changePageStyle2, which takes the style id as two
                // halves in place of a Brush.
                changePageStyle2(_nativeHandle, pageId.getMostSignificantBits(), pageId.getLeastSignificantBits(), pageStyleId.getMostSignificantBits(),
                                 pageStyleId.getLeastSignificantBits(), addToUndoRedoStack, _cwbRecordVersion);
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(nativeMethodRunnable);

        return nativeMethodRunnable;
    }

    @Override
    public Future<PageStyleRecordHandle> getPageStyleRecord(final UUID pageStyleId) {
        FutureTask<PageStyleRecordHandle> nativeMethodRunnable = new FutureTask<PageStyleRecordHandle>(new Callable<PageStyleRecordHandle>() {
            @Override
            public PageStyleRecordHandle call() throws Exception {
                // As with getPageRecord, the result of the native lookup becomes the Future's
                // value with no further handling.
                return getPageStyleRecord(_nativeHandle, pageStyleId.getMostSignificantBits(), pageStyleId.getLeastSignificantBits(), _cwbRecordVersion);
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(nativeMethodRunnable);

        return nativeMethodRunnable;
    }

    @Override
    public Future<AnnotationRecordHandle> getAnnotationRecord(final UUID pageId, final UUID annotationId) {
        FutureTask<AnnotationRecordHandle> nativeMethodRunnable = new FutureTask<AnnotationRecordHandle>(new Callable<AnnotationRecordHandle>() {
            @Override
            public AnnotationRecordHandle call() throws Exception {
                // The page id halves come first, then the annotation id halves. The style variant
                // below uses the same order with a page style id.
                return getAnnotationRecord(_nativeHandle, pageId.getMostSignificantBits(), pageId.getLeastSignificantBits(), annotationId.getMostSignificantBits(),
                                           annotationId.getLeastSignificantBits(), _cwbRecordVersion);
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(nativeMethodRunnable);

        return nativeMethodRunnable;
    }

    @Override
    public Future<AnnotationRecordHandle> getStyleAnnotationRecord(final UUID pageStyleId, final UUID annotationId) {
        FutureTask<AnnotationRecordHandle> nativeMethodRunnable = new FutureTask<AnnotationRecordHandle>(new Callable<AnnotationRecordHandle>() {
            @Override
            public AnnotationRecordHandle call() throws Exception {
                return getStyleAnnotationRecord(_nativeHandle, pageStyleId.getMostSignificantBits(), pageStyleId.getLeastSignificantBits(),
                                                annotationId.getMostSignificantBits(), annotationId.getLeastSignificantBits(), _cwbRecordVersion);
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(nativeMethodRunnable);

        return nativeMethodRunnable;
    }

    @Override
    public Future<IAnnotationList> getAnnotationList(final UUID pageId, final UUID[] annotationIds) {
        FutureTask<IAnnotationList> nativeMethodRunnable = new FutureTask<IAnnotationList>(new Callable<IAnnotationList>() {
            @Override
            public IAnnotationList call() throws Exception {
                // Two parallel arrays of equal length hold the halves, so element i of each array
                // together encodes annotationIds[i]. For ids with msb 1, lsb 2 and msb 3, lsb 4,
                // the arrays become {1, 3} and {2, 4}. An empty id array yields two empty arrays.
                // A null array or a null element throws NullPointerException inside the task.
                long[] uuidMostSigBits = new long[annotationIds.length];
                long[] uuidLeastSigBits = new long[annotationIds.length];

                int index = 0;
                for (UUID uuid : annotationIds) {
                    uuidMostSigBits[index] = uuid.getMostSignificantBits();
                    uuidLeastSigBits[index] = uuid.getLeastSignificantBits();
                    // index tracks the position by hand because the enhanced for loop gives no
                    // index of its own.
                    ++index;
                }

                return getAnnotationList(_nativeHandle, pageId.getMostSignificantBits(), pageId.getLeastSignificantBits(), uuidMostSigBits, uuidLeastSigBits,
                                         _cwbRecordVersion);
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(nativeMethodRunnable);

        return nativeMethodRunnable;
    }

    @Override
    public Future<Void> clearAnnotationProperty(final UUID annotationId, final UUID pageId, final String property, final boolean addToUndoRedoStack) {
        FutureTask<Void> nativeMethodRunnable = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The property name is passed as a Java String, placed between the id halves and
                // the undo/redo flag.
                clearAnnotationProperty(_nativeHandle, annotationId.getMostSignificantBits(), annotationId.getLeastSignificantBits(), pageId.getMostSignificantBits(),
                                        pageId.getLeastSignificantBits(), property, addToUndoRedoStack, _cwbRecordVersion);
                return null;
            }
        });

        _whiteboardMethodRunner.executeOnWhiteboardThread(nativeMethodRunnable);

        return nativeMethodRunnable;
    }

    /**
     * Handle of the native document; it is zero after dispose. Every task reads it at the moment
     * the task runs on the whiteboard thread.
     */
    private long _nativeHandle;
    /**
     * Image loader that setImageLoadingListener passes to native code; dispose clears its
     * listener.
     */
    private ImageAssetLoader _imageAssetLoader;
    /**
     * Holds the most recent listener whose registration finished without an exception. It is
     * written only inside the whiteboard-thread task.
     */
    private AtomicReference<IImageLoadingListener> _imageLoadingListener = new AtomicReference<IImageLoadingListener>();
    /**
     * Receives every FutureTask built in this class and runs it on the whiteboard thread.
     */
    private IWhiteboardMethodRunner _whiteboardMethodRunner;
    /**
     * Record version supplied at construction and passed as the last argument of every native
     * call, including freeNativeHandle.
     */
    private int _cwbRecordVersion;

    /**
     * All native methods are static and take the document handle explicitly, so the Java object
     * holds native state only through _nativeHandle.
     */
    private static native void freeNativeHandle(long nativeHandle, int cwbRecordVersion);

    private static native void setImageLoadingListener(long nativeHandle, IImageLoadingListener imageLoadingListener, int cwbRecordVersion);

    private static native void insertAnnotationRecord(long nativeHandle, long annotationRecordNativeHandle, long pageIdMsb, long pageIdLsb, boolean addToUndoRedoStack,
                                                      int cwbRecordVersion);

    private static native void insertAnnotationRecordForPageStyle(long nativeHandle, long annotationRecordNativeHandle, long pageStyleIdMsb,
                                                                  long pageStyleIdLsb, int cwbRecordVersion);

    private static native void updateAnnotationRecord(long nativeHandle, long annotationRecordNativeHandle, long pageIdMsb, long pageIdLsb,
                                                      boolean addToUndoRedoStack, int cwbRecordVersion);

    private static native void updateAnnotationRecordForPageStyle(long nativeHandle, long annotationRecordNativeHandle, long pageStyleIdMsb, long pageStyleIdLsb,
                                                                  int cwbRecordVersion);

    private static native void removeAnnotationRecord(long nativeHandle, long annotationIdMsb, long annotationIdLsb, long pageIdMsb, long pageIdLsb,
                                                      boolean addToUndoRedoStack, int cwbRecordVersion);

    private static native void removeAnnotationRecordForPageStyle(long nativeHandle, long annotationIdMsb, long annotationIdLsb, long pageStyleIdMsb,
                                                                  long pageStyleIdLsb, int cwbRecordVersion);

    private static native void insertPageRecord(long nativeHandle, long pageRecordNativeHandle, boolean addToUndoRedoStack, int cwbRecordVersion);

    /**
     * Page ids reach native code as an msb and lsb pair, and the same split is used for every UUID
     * parameter in this class.
     */
    private static native boolean removePage(long nativeHandle, long page_id_msb, long page_id_lsb, boolean addToUndoRedoStack, int cwbRecordVersion);

    private static native void updatePageRecordMetadata(long nativeHandle, long pageIdMsb, long pageIdLsb, long pageRecordNativeHandle, boolean addToUndoRedoStack,
                                                        int cwbRecordVersion);

    private static native void insertPageStyleRecord(long nativeHandle, long pageStyleRecordNativeHandle, int cwbRecordVersion);

    private static native boolean removePageStyle(long nativeHandle, long pageStyleIdMsb, long pageStyleIdLsb, int cwbRecordVersion);

    private static native PageRecordHandle getPageRecord(long nativeHandle, long pageIdMsb, long pageIdLsb, int cwbRecordVersion);

    private static native AnnotationRecordListHandle getAnnotationRecords(long nativeHandle, long pageIdMsb, long pageIdLsb, int cwbRecordVersion);

    private static native AnnotationRecordListHandle getAnnotationTextRecords(long nativeHandle, long pageIdMsb, long pageIdLsb, int cwbRecordVersion);

    private static native AnnotationRecordListHandle getStyleAnnotationRecords(long nativeHandle, long pageStyleIdMsb, long pageStyleIdLsb, int cwbRecordVersion);

    private static native void changePageStyle(long nativeHandle, long pageIdMsb, long pageIdLsb, Brush backgroundBrush, boolean addToUndoRedoStack, int cwbRecordVersion);

    private static native void changePageStyle2(long nativeHandle, long pageIdMsb, long pageIdLsb, long pageStyleIdMsb, long pageStyleIdLsb, boolean addToUndoRedoStack,
                                                int cwbRecordVersion);

    private static native PageStyleRecordHandle getPageStyleRecord(long nativeHandle, long pageStyleIdMsb, long pageStyleIdLsb, int cwbRecordVersion);

    private static native AnnotationRecordHandle getAnnotationRecord(long nativeHandle, long pageIdMsb, long pageIdLsb, long annotationIdMsb, long annotationIdLsb,
                                                                     int cwbRecordVersion);

    private static native AnnotationRecordHandle getStyleAnnotationRecord(long nativeHandle, long pageStyleIdMsb, long pageStyleIdLsb, long annotationIdMsb,
                                                                          long annotationIdLsb, int cwbRecordVersion);

    /**
     * Receives the annotation id halves as two arrays that getAnnotationList fills in matching
     * order.
     */
    private static native IAnnotationList getAnnotationList(long nativeHandle, long pageIdMsb, long pageIdLsb, long[] annotationIdsMsb, long[] annotationIdsLsb,
                                                            int cwbRecordVersion);

    private static native void clearAnnotationProperty(long nativeHandle, long annotationIdMsb, long annotationIdLsb, long pageIdMsb, long pageIdLsb, String property,
                                                       boolean addToUndoRedoStack, int cwbRecordVersion);
}
