package com.norletor.bindings.magicmarker.models

/**
 * A recognizing pen began to draw.
 */
object RecognizableAnnotationHWRPenInUse : RecognizableAnnotation()
