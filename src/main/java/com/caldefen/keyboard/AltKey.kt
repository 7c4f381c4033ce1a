package com.caldefen.keyboard

/**
 * When output is omitted it equals label, so the key inserts exactly what it shows.
 */
data class AltKey(
    val label: String,
    val output: String = label,
    val isDefaultAnchor: Boolean = false
)
