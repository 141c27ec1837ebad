/*
 * Matches an ink-added action to a removed annotation by comparing the action's record id with the
 * annotation id of the removal.
 */
package com.norletor.bindings.magicmarker

import com.norletor.bindings.magicmarker.models.RecognizableAnnotation
import com.norletor.bindings.magicmarker.models.RecognizableAnnotationRemoved
import com.norletor.bindings.magicmarker.models.RecognizedInkActionInkAdded

import java.util.function.Predicate

class RecognizableAnnotationRemovedPredicate<T>(
    private val recognizableAnnotation: RecognizableAnnotation
) : Predicate<RecognizedInkActionInkAdded> {
    /**
     * The annotation must be a RecognizableAnnotationRemoved, or the cast throws
     * ClassCastException when test runs.
     */
    override fun test(t: RecognizedInkActionInkAdded): Boolean = t.record.id == (recognizableAnnotation as RecognizableAnnotationRemoved).annotationId
}
