package com.norletor.bindings.magicmarker.models

/**
 * Recognition pauses while a gesture is checked.
 */
object RecognizedInkActionSuspend
