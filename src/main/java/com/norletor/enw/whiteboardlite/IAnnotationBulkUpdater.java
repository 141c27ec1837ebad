package com.norletor.enw.whiteboardlite;

/**
 * Synchronous counterpart of IAsyncAnnotationBulkUpdater. AnnotationBulkUpdaterBridge implements
 * it by forwarding to native code.
 */
interface IAnnotationBulkUpdater
{
    /// <summary>
    /// Regenerate the annotation time code so all annotation time code uses linear space.
    /// Time code are being regenerated in ascending order to retain layering order on the
    /// canvas of the annotations.
    /// </summary>
    void regenerateAllAnnotationsTimeCode();

    /// <summary>
    /// Reset all annotation time code to a particular value.
    /// </summary>
    /// <param name="timecode">
    /// New timestamp for all the annotation.
    /// </param>
    void resetAnnotationsTimeCode(long timecode);

}
