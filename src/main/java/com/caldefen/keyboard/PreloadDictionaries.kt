package com.caldefen.keyboard

/**
 * Eagerly loads the Persian / English word sets and the emoji categories.
 */
internal fun VKeyKeyboardService.preloadDictionaries() {
    // Each value is read only to force its initialization, and the result is discarded.
    PersianDictionary.words
    EnglishDictionary.INSTANCE.words
    EmojiData.categories
}
