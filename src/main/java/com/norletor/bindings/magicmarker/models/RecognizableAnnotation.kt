package com.norletor.bindings.magicmarker.models

/**
 * An annotation change queued for the recognizer.
 */
sealed class RecognizableAnnotation
