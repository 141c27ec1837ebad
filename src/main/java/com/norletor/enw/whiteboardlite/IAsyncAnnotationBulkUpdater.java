/*
 * Asynchronous form of the annotation bulk updater; each operation returns a Future that completes
 * with no value.
 */
package com.norletor.enw.whiteboardlite;

import java.util.concurrent.Future;

public interface IAsyncAnnotationBulkUpdater
{
    Future<Void> regenerateAllAnnotationsTimeCode();
    Future<Void> resetAnnotationsTimeCode(long timecode);
}
