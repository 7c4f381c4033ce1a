/*
 * Returns prefix completions while a word is being typed, otherwise next-word predictions for the
 * previous word, each tagged false, otherwise an empty list; the second value is true only for
 * completions.
 */
package com.caldefen.keyboard

/**
 * Chooses prefix completions vs next-word predictions; the flag tells whether
 * the list holds typing suggestions.
 */
internal fun VKeyKeyboardService.renderWordPredictionsResult(
    activeWord: String,
    isPersian: Boolean,
    learnedWords: Set<String>,
    snippets: List<TextSnippet>,
    isCursorInExistingWord: Boolean,
    previousWord: String,
): Pair<List<Pair<String, Boolean>>, Boolean> =
    if (activeWord.isNotEmpty()) {
        Pair(
            WordPredictionEngine.getTypingSuggestions(activeWord, isPersian, learnedWords, snippets, isCursorInExistingWord),
            true,
        )
    } else if (previousWord.isNotEmpty()) {
        Pair(
            WordPredictionEngine.predictNextWords(previousWord, isPersian, prefs, userDict)
                .map { Pair(it, false) },
            false,
        )
    } else {
        Pair(emptyList(), false)
    }
