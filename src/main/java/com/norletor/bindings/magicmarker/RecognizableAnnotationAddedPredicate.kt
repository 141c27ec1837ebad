/*
 * Matches an ink-added action to an added annotation by comparing the action's record id with the
 * annotation's record id.
 */
package com.norletor.bindings.magicmarker

import com.norletor.bindings.magicmarker.models.RecognizableAnnotation
import com.norletor.bindings.magicmarker.models.RecognizableAnnotationAdded
import com.norletor.bindings.magicmarker.models.RecognizedInkActionInkAdded

import java.util.function.Predicate

class RecognizableAnnotationAddedPredicate<T>(
    private val recognizableAnnotation: RecognizableAnnotation
) : Predicate<RecognizedInkActionInkAdded> {
    /**
     * The annotation must be a RecognizableAnnotationAdded, or the cast throws ClassCastException
     * when test runs.
     */
    override fun test(t: RecognizedInkActionInkAdded): Boolean = t.record.id == (recognizableAnnotation as RecognizableAnnotationAdded).record.id
}
