/*
 * Immutable record of one clipboard entry: its id, text, pin flag and timestamp.
 */
package com.caldefen.keyboard

data class ClipboardItem(
    val id: String,
    val text: String,
    val pinned: Boolean,
    val timestamp: Long
)
