package com.norletor.bindings.whiteboard.document;

import com.norletor.bindings.cwbdocument.AnnotationRecordHandle;
import com.norletor.cwbdocumentapi.Brush;
import com.norletor.cwbdocumentapi.CWBRecordType;
import com.norletor.bindings.cwbdocument.PageRecordHandle;
import com.norletor.bindings.cwbdocument.PageStyleRecordHandle;

import java.util.ArrayList;

/**
 * Static factories for records built in native code. Each native creator takes an explicit record
 * version. Its overload without one always passes the V1 version held in cwbRecordVersionV1.
 */
public class SampleRecordGenerator {
    static { com.norletor.bindings.CwbBindings.initialize(); }

    // Annotation Record generators

    public static native PageRecordHandle createPageRecord(String pageName, String pageTitle, String pageDescription, int version);

    /**
     * Fills in the V1 record version. The three strings are passed through unchanged.
     */
    public static PageRecordHandle createPageRecord(String pageName, String pageTitle, String pageDescription) {
        return createPageRecord(pageName, pageTitle, pageDescription, cwbRecordVersionV1);
    }

    public static native PageStyleRecordHandle createPageStyleRecord(String pageStyleName, Brush pageBrush, int version);

    public static PageStyleRecordHandle createPageStyleRecord(String pageStyleName, Brush pageBrush) {
        return createPageStyleRecord(pageStyleName, pageBrush, cwbRecordVersionV1);
    }

    public static native AnnotationRecordHandle createEllipseAnnotationRecord(int version);

    public static AnnotationRecordHandle createEllipseAnnotationRecord() {
        return createEllipseAnnotationRecord(cwbRecordVersionV1);
    }

    public static native AnnotationRecordHandle createLineAnnotationRecord(int version);

    public static AnnotationRecordHandle createLineAnnotationRecord() {
        return createLineAnnotationRecord(cwbRecordVersionV1);
    }

    public static native AnnotationRecordHandle createPenAnnotationRecord(int version);

    public static AnnotationRecordHandle createPenAnnotationRecord() {
        return createPenAnnotationRecord(cwbRecordVersionV1);
    }

    public static native AnnotationRecordHandle createShapeAnnotationRecord(int version);

    public static AnnotationRecordHandle createShapeAnnotationRecord() {
        return createShapeAnnotationRecord(cwbRecordVersionV1);
    }

    /**
     * The pattern index is passed to native code as given. No range check is done on the Java
     * side.
     */
    public static native AnnotationRecordHandle createPatternBrushRecord(int patternIndex, int version);

    public static AnnotationRecordHandle createPatternBrushRecord(int patternIndex) {
        return createPatternBrushRecord(patternIndex, cwbRecordVersionV1);
    }

    /**
     * Creates a gradient filled shape annotation.
     *
     * @param version The record version.
     * @return The shape annotation that was created.
     */
    public static native AnnotationRecordHandle createShapeGradientFillAnnotationRecord(int version);

    /**
     * Creates a pattern filled shape annotation.
     *
     * @param version The record version.
     * @return The shape annotation that was created.
     */
    public static native AnnotationRecordHandle createShapePatternFillAnnotationRecord(int version);

    /**
     * Creates an image filled shape annotation.
     *
     * @param imageFillResourceId The resource id of the fill image.
     * @param imageFillWidth      The width of the fill image.
     * @param imageFillHeight     The height of the fill image.
     * @param version             The record version.
     * @return The shape annotation that was created.
     */
    public static native AnnotationRecordHandle createShapeImageFillAnnotationRecord(String imageFillResourceId, float imageFillWidth, float imageFillHeight, int version);

    /**
     * Width and height are floats, passed through unchanged with the resource id.
     */
    public static native AnnotationRecordHandle createImageAnnotationRecord(String imageResourceId, float width, float height, int version);

    public static AnnotationRecordHandle createImageAnnotationRecord(String imageResourceId, float width, float height) {
        return createImageAnnotationRecord(imageResourceId, width, height, cwbRecordVersionV1);
    }

    public static native AnnotationRecordHandle createTextInShapeAnnotationRecord(int version);

    public static AnnotationRecordHandle createTextInShapeAnnotationRecord() {
        return createTextInShapeAnnotationRecord(cwbRecordVersionV1);
    }

    public static native AnnotationRecordHandle createGroupAnnotationRecord(int version);

    public static AnnotationRecordHandle createGroupAnnotationRecord() {
        return createGroupAnnotationRecord(cwbRecordVersionV1);
    }

    public static native AnnotationRecordHandle createTextAnnotationRecord(int version);

    public static AnnotationRecordHandle createTextAnnotationRecord() {
        return createTextAnnotationRecord(cwbRecordVersionV1);
    }

    public static native AnnotationRecordHandle createVerticalTextAnnotationRecord(int version);

    public static AnnotationRecordHandle createVerticalTextAnnotationRecord() {
        return createVerticalTextAnnotationRecord(cwbRecordVersionV1);
    }

    /**
     * The list is built and returned by native code.
     */
    public static native ArrayList<AnnotationRecordHandle> createCommonFontTextRecords(int version);

    public static ArrayList<AnnotationRecordHandle> createCommonFontTextRecords() {
        return createCommonFontTextRecords(cwbRecordVersionV1);
    }

    /**
     * The opacity value is passed to native code unchanged, with the V1 version added by the
     * overload below.
     */
    public static native AnnotationRecordHandle createInfiniteCloner(int clonerRecordOpacity, int version);

    public static AnnotationRecordHandle createInfiniteCloner(int clonerRecordOpacity) {
        return createInfiniteCloner(clonerRecordOpacity, cwbRecordVersionV1);
    }

    public static native AnnotationRecordHandle createPathRecord(int recordOpacity, int version);

    public static AnnotationRecordHandle createPathRecord(int recordOpacity) {
        return createPathRecord(recordOpacity, cwbRecordVersionV1);
    }

    public static native AnnotationRecordHandle createCollectionRecord(int recordOpacity, int version);

    public static AnnotationRecordHandle createCollectionRecord(int recordOpacity) {
        return createCollectionRecord(recordOpacity, cwbRecordVersionV1);
    }

    public static native AnnotationRecordHandle createAnimationRecord(int recordOpacity, int version);

    public static AnnotationRecordHandle createAnimationRecord(int recordOpacity) {
        return createAnimationRecord(recordOpacity, cwbRecordVersionV1);
    }

    /**
     * Opacity here is a float, while the single-record creators above take an int opacity. All
     * three arguments are passed to native code unchanged.
     */
    public static native ArrayList<AnnotationRecordHandle> createAnnotationRecordsWithOpacity(float startOpacity, float increment, boolean performAdditionOnIncrement, int version);

    public static ArrayList<AnnotationRecordHandle> createAnnotationRecordsWithOpacity(float startOpacity, float increment, boolean performAdditionOnIncrement) {
        return createAnnotationRecordsWithOpacity(startOpacity, increment, performAdditionOnIncrement, cwbRecordVersionV1);
    }

    public static native AnnotationRecordHandle createCustomPatternPenRecord(int version);

    public static AnnotationRecordHandle createCustomPatternPenRecord() {
        return createCustomPatternPenRecord(cwbRecordVersionV1);
    }

    public static native AnnotationRecordHandle createTiledPatternPenRecord(int version);

    public static AnnotationRecordHandle createTiledPatternPenRecord() {
        return createTiledPatternPenRecord(cwbRecordVersionV1);
    }

    public static native AnnotationRecordHandle createLayeredPenRecord(int version);

    public static AnnotationRecordHandle createLayeredPenRecord() {
        return createLayeredPenRecord(cwbRecordVersionV1);
    }

    public static native AnnotationRecordHandle createTableAnnotationRecord(int version);

    public static AnnotationRecordHandle createTableAnnotationRecord() {
        return createTableAnnotationRecord(cwbRecordVersionV1);
    }

    // Record modifying methods

    /**
     * Offsets the annotation by the specified x and y values
     *
     * @param record  AnnotationRecordHandle to offset
     * @param offsetX unit value to add to the X attribute of the annotation
     * @param offsetY unit value to add to the Y attribute of the annotation
     */
    public static void translateAnnotation(AnnotationRecordHandle record, float offsetX, float offsetY) {
        // Passes the record's native handle and a version of 1, not the cwbRecordVersionV1
        // constant.
        translateAnnotation(record.getNativeHandle(), 1, offsetX, offsetY);
    }

    /**
     * Public overload that takes a raw native handle directly instead of an
     * AnnotationRecordHandle.
     */
    public static native void translateAnnotation(long nativeHandle, int version, float offsetX, float offsetY);

    /**
     * Sets the annotation scale by the specified x and y factors
     *
     * @param record AnnotationRecordHandle to scale
     * @param scaleX Factor to multiply by the width of the annotation
     * @param scaleY Factor to multiply by the height of the annotation
     */
    public static void scaleAnnotation(AnnotationRecordHandle record, float scaleX, float scaleY) {
        // Passes the record's native handle and a version of 1, not the cwbRecordVersionV1
        // constant.
        scaleAnnotation(record.getNativeHandle(), 1, scaleX, scaleY);
    }

    /**
     * Public overload that takes a raw native handle directly instead of an
     * AnnotationRecordHandle.
     */
    public static native void scaleAnnotation(long nativeHandle, int version, float scaleX, float scaleY);

    /**
     * Read from CWBRecordType once when the class initializes, before any static method here can
     * run. Every version-less overload therefore passes this same value.
     */
    private static final int cwbRecordVersionV1 = CWBRecordType.CWBRecordTypeV1.getVersion();
}
