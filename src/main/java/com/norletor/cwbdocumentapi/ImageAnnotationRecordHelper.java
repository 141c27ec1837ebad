package com.norletor.cwbdocumentapi;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Static accessors for image data held by any annotation record handle.
 */
public class ImageAnnotationRecordHelper {

    static {
        // Loads the native library when this class initialises, before any of its native methods
        // can run.
        System.loadLibrary("SMARTCWBDocumentAPI");
    }

    /**
     * Retrieve the annotation's width.
     *
     * @param annotationHandle handle of the record.
     * @param version          version of the record
     * @return double value representing the width of the annotation.
     */
    private static native double getImageWidth(final long annotationHandle, final int version);

    /**
     * Retrieve the annotation's height.
     *
     * @param annotationHandle handle of the record.
     * @param version          version of the record
     * @return double value representing the height of the annotation.
     */
    private static native double getImageHeight(final long annotationHandle, final int version);

    /**
     * get the ids of all image resources associated with the image annotation.
     *
     * @param annotationRecordHandle the handle of the native object.
     * @param version                version of the record
     * @return all the images associated with the annotation.
     */
    private static native UUID[] getAllImageResources(final long annotationRecordHandle,
                                                      final int version);

    public static Set<UUID> getAllImageResources(AnnotationRecordHandle handle) {
        UUID[] uuids = getAllImageResources(handle.getNativeHandle(), handle.getCWBRecordVersion());
        // Duplicate ids collapse into one entry, and the native order is not kept.
        return new HashSet<>(Arrays.asList(uuids));
    }

    /**
     * @return the image width of the given annotation record
     */
    public static double getImageWidth(AnnotationRecordHandle handle) {
        // Uses the handle's own record version, so it works for any format version.
        return getImageWidth(handle.getNativeHandle(), handle.getCWBRecordVersion());
    }

    /**
     * @return the image height of the given annotation record
     */
    public static double getImageHeight(AnnotationRecordHandle handle) {
        return getImageHeight(handle.getNativeHandle(), handle.getCWBRecordVersion());
    }
}
