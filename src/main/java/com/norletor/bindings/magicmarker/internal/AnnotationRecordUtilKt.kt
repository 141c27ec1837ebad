/*
 * Holds only a private log tag for the annotation record utilities.
 */
@file:JvmName("AnnotationRecordUtilKt")

package com.norletor.bindings.magicmarker.internal

private const val TAG = "AnnotationRecordUtil"
