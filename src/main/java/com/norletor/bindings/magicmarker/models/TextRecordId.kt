/*
 * Identifies a text record by page UUID and record UUID; data-class equality needs both to match.
 */
package com.norletor.bindings.magicmarker.models

import java.util.UUID

data class TextRecordId(val pageId: UUID, val recordId: UUID)
