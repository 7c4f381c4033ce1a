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
 * @param accent     If true, the key is an accent-coloured action key.
 * @param wide       If true, the key is a grey function key.
 * @param longPressOutput Long-press character, shown as a corner hint.
 */
data class KeySpec(
    val label       : String,
    val output      : String  = label,
    val weight      : Float   = 1f,
    val type        : KeyType = KeyType.CHAR,
    val isPill      : Boolean = false,
    val isSpecialBg : Boolean = false,
    val secondaryHint: String? = null,
    val accent      : Boolean = false,
    val wide        : Boolean = false,
    val longPressOutput: String? = null
)
