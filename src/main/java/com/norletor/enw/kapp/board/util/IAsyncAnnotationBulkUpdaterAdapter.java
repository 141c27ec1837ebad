package com.norletor.enw.kapp.board.util;

import java.util.concurrent.Future;

/**
 * An adapter for bulk update operations on annotations.
 */
public interface IAsyncAnnotationBulkUpdaterAdapter
{
    /**
     * Resets the time codes of all the annotations, based on the passed in time code.
     *
     * @param shiftTimeCode Specifies the time code to base the change off.
     */
    Future<Void> resetAnnotationsTimeCode(long shiftTimeCode);
}
