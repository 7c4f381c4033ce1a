/*
 * Groups emoji items under one category with an id, icon and title.
 */
package com.caldefen.keyboard

data class EmojiCategory(
    val id: String,
    val icon: String,
    val title: String,
    val items: List<EmojiItem>
)
