/*
 * Declares the asynchronous operations on a document's page records, page-style records and the
 * annotation records under each, and every one returns a Future that completes when the operation
 * has been applied. Pages and page styles are keyed by UUID, and annotations by a UUID within
 * their page or page style.
 */
package com.norletor.bindings.whiteboard.document;

import com.norletor.bindings.cwbdocument.AnnotationRecordHandle;
import com.norletor.bindings.cwbdocument.AnnotationRecordListHandle;
import com.norletor.cwbdocumentapi.Brush;
import com.norletor.bindings.cwbdocument.PageRecordHandle;
import com.norletor.bindings.cwbdocument.PageStyleRecordHandle;
import com.norletor.bindings.whiteboard.IAnnotationList;

import java.util.UUID;
import java.util.concurrent.Future;

/**
 * IDocumentGateway defines an interface for manipulating a document's records. This encapsulates the
 * protocols for serializing those updates so they can be applied asynchronously by the Whiteboard engine.
 */
public interface IDocumentGateway {

    /**
     * Page-scoped reads fetch a single annotation, all of a page's annotations, only its text
     * annotations, or an IAnnotationList for the given array of ids.
     */
    Future<AnnotationRecordHandle> getAnnotationRecord(UUID pageId, UUID annotationId);
    Future<AnnotationRecordListHandle> getAnnotationRecords(UUID pageId);
    Future<AnnotationRecordListHandle> getAnnotationTextRecords(UUID pageId);
    Future<IAnnotationList> getAnnotationList(UUID pageId, UUID[] annotationIds);

    Future<AnnotationRecordHandle> getStyleAnnotationRecord(UUID pageStyleId, UUID annotationId);
    Future<AnnotationRecordListHandle> getStyleAnnotationRecords(UUID pageStyleId);

    /**
     * The addToHistoryStack flag on page-scoped changes lets the caller choose whether the change
     * is recorded in history, while the page-style variants below take no such flag.
     */
    Future<Void> insertAnnotationRecord(AnnotationRecordHandle record, UUID pageId, boolean addToHistoryStack);
    Future<Void> removeAnnotationRecord(UUID pageId, UUID annotationId, boolean addToHistoryStack);
    Future<Void> updateAnnotationRecord(AnnotationRecordHandle record, UUID pageId, boolean addToHistoryStack);

    Future<Void> insertAnnotationRecordForPageStyle(AnnotationRecordHandle record, UUID pageStyleId);
    Future<Void> updateAnnotationRecordForPageStyle(AnnotationRecordHandle record, UUID pageStyleId);
    Future<Void> removeAnnotationRecordForPageStyle(UUID pageStyleId, UUID annotationId);

    Future<Void> insertPageStyleRecord(PageStyleRecordHandle pageStyleRecord);
    /**
     * Removing a page or a page style reports a Boolean result instead of Void.
     */
    Future<Boolean> removePageStyle(UUID pageStyleId);
    Future<PageStyleRecordHandle> getPageStyleRecord(UUID pageStyleId);

    Future<PageRecordHandle> getPageRecord(UUID pageId);
    Future<Void> insertPageRecord(PageRecordHandle pageRecord, boolean addToHistoryStack);
    Future<Boolean> removePage(UUID pageId, boolean addToHistoryStack);
    Future<Void> updatePageRecordMetadata(UUID pageId, PageRecordHandle pageMetadata, boolean addToHistoryStack);

    /**
     * One overload points the page at an existing page style by its id, and the other supplies a
     * Brush directly.
     */
    Future<Void> changePageStyle(UUID pageId, UUID pageStyleId, boolean addToHistoryStack);
    Future<Void> changePageStyle(UUID pageId, Brush pageBrush, boolean addToHistoryStack);

    Future<Void> clearAnnotationProperty(UUID pageId, UUID annotationId, String propertyName, boolean addToHistoryStack);

    Future<Void> setImageLoadingListener(IImageLoadingListener imageLoadingListener);
}
