/*
 * Static helpers that read image data from any annotation handle by passing its native handle and
 * record version to native functions. The image resource ids come back as an array and are put
 * into a HashSet, so duplicate ids collapse into one and the native order is lost.
 */
package com.norletor.bindings.cwbdocument;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Helper for reading image data from annotation records through native calls.
 */
public class ImageAnnotationRecordHelper
{
    private static native UUID[] getAllImageResources(long nativeHandle, int version);

    private static native double getImageHeight(long nativeHandle, int version);

    private static native double getImageWidth(long nativeHandle, int version);

    public static Set<UUID> getAllImageResources(AnnotationRecordHandle handle)
    {
        UUID[] rawUUIDSet = getAllImageResources(handle.getNativeHandle(), handle.getCWBRecordVersion());
        return new HashSet<UUID>(Arrays.asList(rawUUIDSet));
    }

    public static double getImageWidth(AnnotationRecordHandle handle)
    {
        // Width and height are returned as doubles, exactly as the native layer reports them.
        return getImageWidth(handle.getNativeHandle(), handle.getCWBRecordVersion());
    }

    public static double getImageHeight(AnnotationRecordHandle handle)
    {
        return getImageHeight(handle.getNativeHandle(), handle.getCWBRecordVersion());
    }
}
