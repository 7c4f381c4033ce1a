package com.caldefen.keyboard

/**
 * When insertedOutput is omitted it equals label, so the key inserts exactly what it shows.
 */
data class AltKey(
    val label: String,
    val insertedOutput: String = label,
    val isDefault: Boolean = false
)
