/*
 * Accessors for a CWB page factory: page identity and title, size, page and style records as long
 * handles, background and foreground record handles, web records, unsupported features, viewport
 * and canvas bounds.
 */
package com.norletor.bindings.notebookdocument.cwb.v1;

import android.graphics.RectF;

import com.norletor.bindings.notebookdocument.IPageFactory;
import com.norletor.bindings.notebookdocument.common.v1.WebRecord;

import java.util.Map;
import java.util.UUID;

/**
 * Page factory that builds CWB (v1) records from a notebook page. close() releases it.
 */
public interface CWBPageFactory extends IPageFactory
{
    void close();

    String getLastError();

    UUID getPageId();

    String getTitle();

    int getWidth();

    int getHeight();

    long getPageRecord();

    long getPageStyleRecord();

    UUID getPageStyleRecordId();

    /**
     * Record arrays come back as long handles, like getPageRecord, while web records arrive as
     * Java objects.
     */
    long[] takeOwnershipBackgroundRecords();

    long[] takeOwnershipForegroundRecords();

    WebRecord[] takeOwnershipWebRecords();

    Map<String, Integer> takeOwnershipUnsupportedFeatures();

    String getNotebookPageId();

    int getUnsupportedAnnotationCount();

    RectF getViewport();

    RectF getCanvasBounds();
}
