/*
 * Decodes a gesture path on a background dispatcher, then drops the result if it is empty, the
 * input session changed or the keyboard was hidden meanwhile; otherwise it commits the top
 * candidate plus a space, learns it unless privacy mode is on, and shows all candidates.
 */
package com.caldefen.keyboard

import android.graphics.PointF
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes a finished gesture off the main thread, verifies session/UI state,
 * then commits the top candidate and shows alternatives.
 */
internal suspend fun VKeyKeyboardService.commitGestureSwipe(
    launchedSession: Int,
    pathSnapshot: List<PointF>,
    boxesSnapshot: List<KeyHitBox>,
    isPersian: Boolean,
    extraWords: Set<String>,
) {
    val decoded = withContext(Dispatchers.Default) {
        GestureTypingEngine.decode(pathSnapshot, boxesSnapshot, isPersian, extraWords)
    }
    if (decoded.isEmpty() || launchedSession != inputSessionId || !isKeyboardVisible) return
    val word = decoded.first()
    mainHandler.removeCallbacks(predictionRunnable)
    predictionGen.incrementAndGet()
    // Suggestion updates are locked for 800 ms after this gesture commit.
    gestureSuggestionLockUntilMs = System.currentTimeMillis() + 800L

    // The gesture bar counts as shown only when alternatives beyond the committed word exist.
    activeGestureBarShown = decoded.size > 1
    pushUndoSnapshot()
    currentInputConnection?.commitText("$word ", 1)
    if (!isPrivacyMode) {
        userDict.recordTypedWord(word, true)
        if (lastCommittedWord.isNotEmpty()) userDict.recordBigram(lastCommittedWord, word)
    }
    lastCommittedWord = word
    currentWordBuffer.clear()
    performHaptic()
    showGestureSuggestions(decoded, word)
}
