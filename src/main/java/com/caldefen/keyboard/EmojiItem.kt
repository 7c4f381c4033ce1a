/*
 * Holds one emoji string, its keywords text and a skin-tone flag that defaults to false.
 */
package com.caldefen.keyboard

data class EmojiItem(
    val emoji: String,
    val keywords: String,
    val supportsSkinTone: Boolean = false,
)
