package com.norletor.bindings.magicmarker.models

/**
 * The workspace was cleared: pending ink and the last text record are dropped.
 */
object RecognizableAnnotationClear : RecognizableAnnotation()
