package com.caldefen.keyboard

/**
 * Model for a single key on the keyboard.
 *
 * @param label      Text displayed on the key.
 * @param output     Text the key produces; defaults to [label].
 * @param weight     Relative width of the key.
 * @param type       Kind of key.
 * @param isPill     If true, the key is drawn as a pill.
 * @param isSpecialBg If true, the key uses the special background.
 * @param secondaryHint Optional secondary label for the key.
 */
data class KeySpec(
    val label       : String,
    val output      : String  = label,
    val weight      : Float   = 1f,
    val type        : KeyType = KeyType.CHAR,
    val isPill      : Boolean = false,
    val isSpecialBg : Boolean = false,
    val secondaryHint: String? = null
)
