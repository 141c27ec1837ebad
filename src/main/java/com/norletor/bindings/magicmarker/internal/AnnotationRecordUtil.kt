package com.norletor.bindings.magicmarker.internal

import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import com.norletor.bindings.cwbdocument.AnnotationRecordHandle
import com.norletor.bindings.cwbdocument.AnnotationRecordListHandle
import com.norletor.bindings.magicmarker.enums.AnnotationType
import com.norletor.bindings.magicmarker.enums.PenBehaviour
import com.norletor.bindings.magicmarker.enums.ShapeAnnotationType
import com.norletor.bindings.magicmarker.models.DoublePoint
import com.norletor.smartgraphictypes.RectD
import java.util.UUID
import java.util.Vector

/**
 * These are wrappers over native functions. Each public method passes the handle's nativeHandle
 * and converts the result back to Kotlin types.
 */
class AnnotationRecordUtil {

    companion object {
        /**
         * This runs when the class is first used, so the native libraries are loaded before any
         * external method below is called.
         */
        init {
            Initialization.loadLibraries()
        }
    }

    /**
     * Get the type of the given [AnnotationRecordHandle].
     * @param handle The reference to the annotation record to process.
     */
    fun getAnnotationType(handle: AnnotationRecordHandle): AnnotationType =
        AnnotationType.values()[getAnnotationType(handle.nativeHandle)]

    /**
     * Get the pen behaviour of the given [AnnotationRecordHandle].
     * @param handle The reference to the annotation record to process.
     */
    fun getAnnotationPenBehaviour(handle: AnnotationRecordHandle): PenBehaviour =
        PenBehaviour.values()[getAnnotationPenBehaviour(handle.nativeHandle)]

    /**
     * Check if ink personality annotation record is ink only group.
     * @param handle The reference to the annotation record to process.
     */
    fun isInkOnlyGroup(handle: AnnotationRecordHandle): Boolean =
        isInkOnlyGroup(handle.nativeHandle)

    /**
     * Get the annotation whose bounds, widened by [thresholdX] and [thresholdY], contain [pt].
     * @param annotations The bounds of the annotations, by ID
     * @param pt The point to check for
     * @param thresholdX The proximity of the point to check for in the X direction
     * @param thresholdY The proximity of the point to check for in the Y direction
     */
    fun annotationNearPoint(
        annotations: Map<UUID, RectD>,
        pt: DoublePoint,
        thresholdX: Double,
        thresholdY: Double
    ): UUID? {
        // The first match in the map's iteration order wins, so overlapping bounds give an
        // order-dependent result. Edges are inclusive: left 10, right 20 and thresholdX 5 accept
        // any x from 5 to 25.
        for ((id, bounds) in annotations) {
            if (bounds.left - thresholdX <= pt.x && bounds.right + thresholdX >= pt.x &&
                bounds.top - thresholdY <= pt.y && bounds.bottom + thresholdY >= pt.y
            ) {
                return id
            }
        }
        // An empty map, or no bounds near the point, gives null.
        return null
    }

    /**
     * Get the annotation whose bounds intersect [rect], widened by [thresholdX] and [thresholdY].
     * @param annotations The bounds of the annotations, by ID
     * @param rect The rectangle to check for; it is widened in place
     * @param thresholdX The proximity of the rectangle to check for in the X direction
     * @param thresholdY The proximity of the rectangle to check for in the Y direction
     */
    fun annotationWhichIntersects(
        annotations: Map<UUID, RectD>,
        rect: RectD,
        thresholdX: Double,
        thresholdY: Double
    ): UUID? {
        // Negative insets grow the rectangle outward. This changes the caller's rect, which stays
        // widened after the call.
        rect.inset(-thresholdX,-thresholdY)

        for ((id, bounds) in annotations) {
            // The first intersecting entry in iteration order is returned. An empty map gives
            // null.
            if (RectD(bounds).intersect(rect)) {
                return id
            }
        }
        return null
    }

    /**
     * Get the pixel points of an ink record.
     * @param handle The record to get the pixel points from.
     */
    fun getInkPoints(handle: AnnotationRecordHandle): Vector<DoubleArray> {
        val pts = Vector<DoubleArray>()
        // Passing 0 as the child handle asks for the record's own points; getChildInkPoints passes
        // a real child. A null native result is treated as no points.
        for (pt in getInkPoints(handle.nativeHandle,0) ?: arrayOf()) {
            // Each element is one stroke of flat x,y pairs. An element of any other type throws
            // ClassCastException.
            pts.add(pt as DoubleArray)
        }
        return pts
    }

    /**
     * Get the pixel points of an ink record.
     * @param parent The group record which contains the child to get the ink points from.
     * @param child The ink record to get the points from.
     */
    fun getChildInkPoints(parent: AnnotationRecordHandle, child: AnnotationRecordHandle): Vector<DoubleArray> {
        val pts = Vector<DoubleArray>()
        // A null native result gives an empty Vector.
        for (pt in getInkPoints(parent.nativeHandle,child.nativeHandle) ?: arrayOf()) {
            pts.add(pt as DoubleArray)
        }
        return pts
    }

    /**
     * Get the ink points in the given parent group, excluding the points from the provided excluded child annotation.
     * @param handle The parent group containing the excluded child annotation.
     * @param exclude The ID of the child annotation whose ink points to exclude. It must be a child of the provided parent group.
     */
    fun getInkPointsExcluding(handle: AnnotationRecordHandle, exclude: UUID): Vector<DoubleArray> {
        val pts = Vector<DoubleArray>()
        // The ID crosses to native code in its UUID string form.
        for (pt in getInkPointsExcluding(handle.nativeHandle, exclude.toString()) ?: arrayOf()) {
            pts.add(pt as DoubleArray)
        }
        return pts
    }

    /**
     * Get the topmost annotation in the provided grouped annotation.
     * @param groupAnnotation The grouped annotation to process.
     */
    fun getTopmostChildAnnotation(groupAnnotation: AnnotationRecordHandle): AnnotationRecordHandle =
        getTopmostChildAnnotation(groupAnnotation.nativeHandle)

    /**
     * Get the topmost point in an array of points.
     * @param default The point returned when there are no points.
     * @param inkStrokes The array of points to process.
     */
    fun getTopmostPoint(inkStrokes: Vector<DoubleArray>, default: DoublePoint): DoublePoint {
        // This is a copy, so the caller's default is never modified. It is returned as-is only
        // when there are no points.
        val upperBound = DoublePoint(default.x, default.y)

        // The number of points is not informed, but we know there are 2 ink values (x,y) which can be parsed in pairs
        val entry = DoublePoint() // holds the current point being processed
        // The first point seeds the bound unconditionally, so the default never competes with real
        // points.
        var topPointFound = false // first point always becomes the upper point
        for (stroke in inkStrokes) {
            var i: Int = 0
            // Strokes are flat x,y pairs and must have even length; an odd length makes stroke[i +
            // 1] throw.
            while (i < stroke.size) {
                entry.x = stroke[i]
                entry.y = stroke[i + 1]
                // Smaller y is higher on the page. The strict comparison below keeps the earlier
                // point when two points tie.
                if (!topPointFound) {
                    upperBound.x = entry.x
                    upperBound.y = entry.y
                    topPointFound = true
                }

                // Update the current upper bound vertically if the new point is higher up
                else if (entry.y < upperBound.y) {
                    upperBound.x = entry.x
                    upperBound.y = entry.y
                }
                i += 2
            }
        }
        
        return upperBound
    }

    /**
     * Get the exact (min,max) for the given point array, as [RectD].
     * @param inkStrokes The points to process.
     */
    fun getBoundsOfPoints(inkStrokes: Vector<DoubleArray>): RectD {
        val bounds = RectD()

        // Like getTopmostPoint, the first pair seeds the bounds and every later pair only grows
        // them.
        var boundsSet = false
        val pt = DoublePoint()
        for (stroke in inkStrokes) {
            var i: Int = 0
            while (i < stroke.size) {
                pt.x = stroke[i]
                pt.y = stroke[i + 1]
                if (!boundsSet) {
                    // Example: a first point (5,7) gives (5,7,6,8), before later points are
                    // unioned in.
                    bounds.set(pt.x, pt.y, pt.x + 1.0, pt.y + 1.0) // ensures a width and height of at least 1 pixel
                    boundsSet = true
                } else {
                    // This expands the bounds just enough to include the point.
                    bounds.union(pt.x, pt.y)
                }
                i += 2
            }
        }
        // With no points, the RectD constructed above is returned untouched.
        return bounds
    }

    /**
     * Get the exact (min,max) for the given point array, as [RectD]. The results will be limited by the provided rect.
     * @param inkStrokes The points to process.
     * @param rect The limiting bounds for the calculation. The result is intersected with this area.
     * @param defaultBounds Receives the result; returned unchanged when there are no points.
     */
    fun getBoundsOfPointsInRect(inkStrokes: Vector<DoubleArray>, rect: RectD, defaultBounds: RectD): RectD {
        // The result is written into defaultBounds, so the caller's object is changed whenever
        // there is at least one point.
        var boundsSet = false
        val pt = DoublePoint()
        for (stroke in inkStrokes) {
            var i: Int = 0
            while (i < stroke.size) {
                pt.x = stroke[i]
                pt.y = stroke[i + 1]
                if (!boundsSet) {
                    defaultBounds.set(pt.x, pt.y, pt.x + 1.0, pt.y + 1.0) // ensures a width and height of at least 1 pixel
                    boundsSet = true
                } else {
                    defaultBounds.union(pt.x, pt.y)
                }
                i += 2
            }
        }
        // Clipping happens only when points were found. With no points, defaultBounds comes back
        // exactly as passed, not clipped to rect.
        if (boundsSet) {
            defaultBounds.intersect(rect)
        }
        return defaultBounds
    }

    /**
     * Creates an image of size [bounds] and given [id] as annotation record.
     * @param id The ID of the image.
     * @param bounds The size bounds of the image.
     */
    fun createImageAnnotation(id: String, bounds: RectD): AnnotationRecordHandle {
        // The native side takes the four edges as separate doubles.
        return createImageAnnotation(id, bounds.left, bounds.top, bounds.right, bounds.bottom)
    }

    /**
     * Get bounds of a given text, font family, font weight, font size
     * @param text Text which bounds is measured.
     * @param fontFamily Font family name.
     * @param fontWeight Font weight
     * @param fontSize Font size
     */
    fun getTextBounds(text: String, fontFamily: String, fontWeight: String, fontSize: Double): Rect {
        // Only the exact, case-sensitive string "bold" selects BOLD; every other weight is normal.
        val typeface = Typeface.create(fontFamily, if (fontWeight == "bold") Typeface.BOLD else Typeface.NORMAL)
        val textPaint = Paint().apply { this.typeface = typeface; textSize = fontSize.toFloat() }
        val textBounds = Rect()
        // The measured bounds are relative to the text origin on the baseline, so top is typically
        // negative.
        textPaint.getTextBounds(text, 0, text.length, textBounds)

        // leave a very small breathing room around the text
        textBounds.inset(-2, -2)

        // Each dimension grows by 4: a measured 40x12 becomes 44x16.
        return textBounds
    }

    /**
     * Creates a text annotation
     * @param text The text of the annotation.
     * @param fontFamily Font family
     * @param fontWeight Font weight
     * @param fontSize Font size
     * @param color Font color
     * @param bounds Position on the page
     * @param textBounds Bounds of text; measured from the text when null
     * @param editBounds Size of the edit area; the text size is used when null
     */
    fun createTextAnnotation(text: String,
                             fontFamily: String,
                             fontWeight: String,
                             fontSize: Double,
                             color: Int,
                             bounds: RectD,
                             textBounds: Rect?,
                             editBounds: RectD?
    ): AnnotationRecordHandle {
        val sizeW: Int
        val sizeH: Int
        // When measured here, the size includes the 2-pixel padding that getTextBounds adds.
        if (textBounds == null) {
            val tempTextBounds = getTextBounds(text, fontFamily, fontWeight, fontSize)
            sizeW = tempTextBounds.width()
            sizeH = tempTextBounds.height()
        } else {
            sizeW = textBounds.width()
            sizeH = textBounds.height()
        }

        val writingSurfaceSizeW: Double
        val writingSurfaceSizeH: Double
        // Without editBounds, the writing surface matches the text size exactly.
        if (editBounds == null) {
            writingSurfaceSizeW = sizeW.toDouble()
            writingSurfaceSizeH = sizeH.toDouble()
        } else {
            writingSurfaceSizeW = editBounds.width()
            writingSurfaceSizeH = editBounds.height()
        }

        // color.toLong() sign-extends, so an opaque ARGB colour such as 0xFF000000 arrives as
        // -16777216.
        return createTextAnnotation(
            text,
            fontFamily,
            fontWeight,
            fontSize,
            sizeW,
            sizeH,
            writingSurfaceSizeW,
            writingSurfaceSizeH,
            color.toLong(),
            bounds.left,
            bounds.top,
            bounds.right,
            bounds.bottom
        )
    }

    /**
     * Creates a shape annotation
     * @param type Type of the annotation (rectangle, ellipse, path)
     * @param bounds Bounds of the shape
     * @param pathPts Path data for the shape
     * @param lineWidth Stroke width of the annotation
     * @param outlineColor Stroke color of the annotation
     */
    fun createShapeAnnotation(type: ShapeAnnotationType,
                              bounds: RectD,
                              pathPts: String,
                              lineWidth: Double,
                              outlineColor: Int
    ): AnnotationRecordHandle {
        // The ordinal gives 0, 1 or 2, matching the native shape-type values.
        return createShapeAnnotation(
            type.ordinal.toLong(),
            bounds.left,
            bounds.top,
            bounds.right,
            bounds.bottom,
            pathPts,
            lineWidth,
            outlineColor.toLong()
        )
    }

    /**
     * Get the bounds of an ink record.
     * @param handle The record to get the bounds from.
     */
    fun getInkBounds(handle: AnnotationRecordHandle): RectD = getInkBounds(handle.nativeHandle)

    /**
     * Get the color of the provided [AnnotationRecordHandle].
     * @param handle The reference to the annotation record to process.
     */
    fun getAnnotationColor(handle: AnnotationRecordHandle): Int = getAnnotationColor(handle.nativeHandle)

    /**
     * Get the ink thickness of the annotation.
     * @param handle The reference to the annotation record to process.
     */
    fun getInkThickness(handle: AnnotationRecordHandle): Double = getInkThickness(handle.nativeHandle)

    /**
     * Increase the width of the given text annotation.
     * @param textAnnotation The text annotation record to modify.
     * @param width The amount added to the record width.
     */
    fun increaseWidthOfTextAnnotation(textAnnotation: AnnotationRecordHandle, width: Double) {
        increaseWidthOfTextAnnotation(textAnnotation.nativeHandle, width)
    }

    /**
     * Get the specified child annotation from within the grouped annotation.
     * @param childAnnId The ID of the desired child annotation.
     * @param groupAnnotation The grouped annotation to process. It must contain the annotation whose ID matches [childAnnId].
     */
    fun getChildAnnotation(childAnnId: UUID, groupAnnotation: AnnotationRecordHandle) : AnnotationRecordHandle {
        // The native lookup matches the child by its UUID string.
        return getChildAnnotation(childAnnId.toString(), groupAnnotation.nativeHandle)
    }

    /**
     * Use for diagnostics/verification purposes where details of an annotation output are needed.
     */
    fun debugLogAnnotations(list: AnnotationRecordListHandle) {
        debugLogAnnotations(list.nativeHandle)
    }

    /**
     * Get collection of child annotations excluding given [excludeAnnotation] from given [groupAnnotation].
     * @param excludeAnnotation The UUID of child annotation which is getting excluded.
     * @param groupAnnotation The group annotation which contains excluded child.
     */
    fun getChildAnnotationsExcluding(excludeAnnotation: UUID,
                                     groupAnnotation: AnnotationRecordHandle): Vector<AnnotationRecordHandle> {
        // A null native result yields an empty Vector. Each element must be an
        // AnnotationRecordHandle or the cast throws.
        return Vector<AnnotationRecordHandle>().apply {
            getChildAnnotationsExcluding(excludeAnnotation.toString(), groupAnnotation.nativeHandle)
                ?.mapTo(this) { it as AnnotationRecordHandle }
        }
    }

    /**
     * Returns array of ID's for given [annotationList].
     */
    fun getAnnotationIds(annotationList: AnnotationRecordListHandle): Array<UUID?> =
        getAnnotationIds(annotationList.nativeHandle)

    /**
     * Returns extracted text from text annotation.
     */
    fun extractTextFromAnnotation(handle: AnnotationRecordHandle): String =
        extractTextFromAnnotation(handle.nativeHandle)

    /**
     * These external declarations resolve against the libraries loaded in the companion init.
     */
    private external fun createImageAnnotation(id: String,
                                               left: Double,
                                               top: Double,
                                               right: Double,
                                               bottom: Double): AnnotationRecordHandle

    private external fun createShapeAnnotation(typeOfShape: Long, // Corresponds with the `ShapeAnnotationType` enum
                                               left: Double,
                                               top: Double,
                                               right: Double,
                                               bottom: Double,
                                               arbitraryPathDataString: String,
                                               strokeWidth: Double,
                                               strokeColor: Long
    ): AnnotationRecordHandle

    private external fun createTextAnnotation(text: String,
                                              fontFamily: String,
                                              fontWeight: String,
                                              fontSize: Double,
                                              textBoundsWidth: Int,
                                              textBoundsHeight: Int,
                                              writingSurfaceSizeW: Double,
                                              writingSurfaceSizeH: Double,
                                              fontColor: Long,
                                              pageX: Double,
                                              pageY: Double,
                                              pageX2: Double,
                                              pageY2: Double
    ): AnnotationRecordHandle

    private external fun debugLogAnnotations(nativeRecordListHandle: Long)

    private external fun extractTextFromAnnotation(nativeRecordHandle: Long): String

    private external fun getAnnotationColor(nativeRecordHandle: Long): Int

    private external fun getAnnotationIds(nativeRecordListHandle: Long): Array<UUID?>

    private external fun getAnnotationPenBehaviour(nativeRecordHandle: Long): Int

    private external fun getAnnotationType(nativeRecordHandle: Long): Int

    private external fun getChildAnnotation(childAnnotationIDString: String,
                                            nativeGroupRecordHandle: Long): AnnotationRecordHandle

    private external fun getChildAnnotationsExcluding(
        excludeAnnotation: String,
        nativeGroupRecordHandle: Long
    ): Array<Any?>?

    private external fun getInkBounds(nativeRecordHandle: Long): RectD

    /**
     * getInkPoints passes 0 for the child handle to read the parent record itself.
     */
    private external fun getInkPoints(nativeRecordHandleParent: Long,
                                      nativeRecordHandleChild: Long): Array<Any?>?

    private external fun getInkPointsExcluding(
        nativeRecordHandleParent: Long,
        excludeRecordId: String
    ): Array<Any?>?

    private external fun getInkThickness(nativeRecordHandle: Long): Double

    private external fun getTopmostChildAnnotation(nativeOriginalGroupHandle: Long): AnnotationRecordHandle

    private external fun increaseWidthOfTextAnnotation(nativeRecordHandle: Long, incrementBy: Double)

    private external fun isInkOnlyGroup(nativeRecordHandle: Long): Boolean

}
