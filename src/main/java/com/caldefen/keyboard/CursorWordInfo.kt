/*
 * Immutable value holding the text either side of the cursor, the full word and a trailing-space
 * flag.
 */
package com.caldefen.keyboard

data class CursorWordInfo(
    val wordBefore: String,
    val wordAfter: String,
    val fullWord: String,
    val trailingHasSpace: Boolean
)
