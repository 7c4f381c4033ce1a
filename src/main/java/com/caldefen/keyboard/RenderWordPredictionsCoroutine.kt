package com.caldefen.keyboard

import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputConnection
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.toColorInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders the suggestion bar once for generation gen; if predictionGen has moved on by the time a
 * View would be touched, this pass exits without changes.
 */
internal class RenderWordPredictionsCoroutine(
    private val gen: Int,
    private val service: VKeyKeyboardService,
    private val pendingVoice: String?,
    private val voiceActive: Boolean,
    private val processingVoice: Boolean,
    private val inputConnection: InputConnection?,
    private val isPersian: Boolean,
    private val learnedWords: Set<String>,
    private val snippets: List<TextSnippet>,
) {
    suspend fun render() {
        // ── Read selection and cursor context on the IO dispatcher ───────────
        val (selectedText, contextBefore, contextAfter) = withContext(Dispatchers.IO) {
            snapshotInputText(
                voiceActive = voiceActive,
                processingVoice = processingVoice,
                ic = inputConnection ?: return@withContext Triple("", null, null),
            )
        }

        // Guard: re-check generation BEFORE touching any View (UI thread).
        // If superseded by a newer call, or window is no longer visible, bail.
        if (gen != service.predictionGen.get() || !service.isKeyboardVisible) return
        val bar = service.suggestionBar ?: return

        // Guard: clear the bar and bail if privacy mode, disabled predictions,
        // the emoji panel, emoji search or the clipboard panel is active.
        if (
            service.isPrivacyMode ||
            !service.prefs.getWordPredictionsEnabled() ||
            service.isEmojiOpen || service.isEmojiSearching || service.isClipboardOpen
        ) {
            // The bar is emptied rather than left as is, so stale chips never stay visible in
            // these modes.
            bar.removeAllViews()
            return
        }

        // ── AI "apply to selection" mode — replace the word-prediction bar ───
        if (selectedText.isNotEmpty()) {
            // A non-empty selection takes over the whole bar, so no word chips are shown.
            service.renderQuickAiSelectionBar(bar, selectedText)
            return
        }

        // ── Extract word-being-typed from cursor-local context ───────────────
        val before = contextBefore ?: ""
        val after = contextAfter ?: ""
        val cursorInfo = WordPredictionEngine.extractWordAtCursor(before, after)
        val currentWord = cursorInfo.fullWord
        // True when letters of the word follow the cursor or a space follows it.
        val hasTrailingSpace = cursorInfo.wordAfter.isNotEmpty() || cursorInfo.trailingHasSpace

        // Derive the word before the one being typed.
        // When mid-word: take text before the word being typed.
        // When after a space: parse the full text-before directly, falling back
        // to the last committed word when there is no text before the cursor.
        val previousWord = if (currentWord.isNotEmpty()) {
            // Example: before "hello wor" with wordBefore "wor" drops 3 chars to "hello ", trims
            // and keeps the trailing word chars, "hello".
            before.dropLast(cursorInfo.wordBefore.length).trim().takeLastWhile { WordPredictionEngine.isWordChar(it) }
        } else {
            before.trim().let { trimmed ->
                if (trimmed.isNotEmpty()) {
                    trimmed.takeLastWhile { WordPredictionEngine.isWordChar(it) }
                } else {
                    // With no text before the cursor, the last chip-committed word stands in as
                    // the bigram context.
                    service.lastCommittedWord
                }
            }
        }

        // ── PASS 1 (immediate): No word typed → show pending voice chip ──────
        if (currentWord.isEmpty()) {
            val voice = pendingVoice
            if (voice != null && voice.isNotBlank()) {
                bar.removeAllViews()
                val currentTheme = service.prefs.getKeyboardTheme()
                // Collapse whitespace so the chip text stays on a single line.
                val singleLine = voice.replace(Regex("\\s+"), " ").trim()
                // Example: a 30-char transcript shows its first 26 chars plus "…", 27 in all.
                val displayText = if (singleLine.length > 26) {
                    singleLine.take(26) + "…"
                } else singleLine
                val accentColor = if (currentTheme.isLight()) "#16803C".toColorInt() else "#8CE0A8".toColorInt()
                val labelPrefix = if (service.prefs.getAppLanguage() == AppLanguage.ENGLISH) "Insert voice" else "درج متن صوتی"
                val voiceChip = TextView(service).apply {
                    text = "$labelPrefix: $displayText"
                    setTextColor(accentColor)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
                    setTypeface(null, Typeface.BOLD)
                    gravity = Gravity.CENTER
                    maxLines = 1
                    background = service.makeKeyDrawable(Color.TRANSPARENT, currentTheme.keyPressedColor, 8)
                    setPadding(service.dp(10), service.dp(4), service.dp(10), service.dp(4))
                    // Zero width with weight 1 lets each chip share the leftover width equally.
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    setOnClickListener { commitVoiceSuggestion(service, voice, this) }
                }
                // Close button dismisses the pending voice text without inserting it.
                val clearChip = service.createIconButton(R.drawable.ic_ui_close, 30) {
                    clearPendingVoice(service)
                }
                bar.addView(voiceChip)
                bar.addView(clearChip)
                return
            }
        }

        // ── PASS 2 (background): Predictions computed on Default dispatcher ──
        // Hop onto Default so the UI thread is not blocked while computing.
        val (predictions, isTypingSuggestions) = withContext(Dispatchers.Default) {
            service.renderWordPredictionsResult(
                activeWord = currentWord,
                isPersian = isPersian,
                learnedWords = learnedWords,
                snippets = snippets,
                isCursorInExistingWord = hasTrailingSpace,
                previousWord = previousWord,
            )
        }

        // Re-guard: a newer render may have been queued while we were on Default.
        if (gen != service.predictionGen.get() || !service.isKeyboardVisible) return
        val liveBar = service.suggestionBar ?: return

        // Cleared before the mode re-check, so a bail-out below leaves an empty bar rather than
        // old chips.
        liveBar.removeAllViews()

        // Re-guard modal states that may have changed while we were computing.
        if (
            !service.prefs.getWordPredictionsEnabled() ||
            service.isEmojiOpen || service.isEmojiSearching || service.isClipboardOpen
        ) return

        // No predictions leaves the bar empty.
        if (predictions.isEmpty()) return

        val currentTheme = service.prefs.getKeyboardTheme()
        val correctionColor = if (currentTheme.isLight()) "#16803C".toColorInt() else "#8CE0A8".toColorInt()
        for ((word, isCorrection) in predictions) {
            val chip = TextView(service).apply {
                text = if (isCorrection) "✓ $word" else word
                setTextColor(if (isCorrection) correctionColor else currentTheme.keyTextColor)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                if (isCorrection) setTypeface(null, Typeface.BOLD)
                gravity = Gravity.CENTER
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                background = service.makeKeyDrawable(Color.TRANSPARENT, currentTheme.keyPressedColor, 8)
                setPadding(service.dp(8), service.dp(4), service.dp(8), service.dp(4))
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                setOnClickListener { commitWordSuggestion(service, isTypingSuggestions, currentWord, cursorInfo, word, previousWord) }
            }
            liveBar.addView(chip)
        }
    }

    companion object {

        /**
         * Insert the pending voice text into the editor, then clear it.
         */
        fun commitVoiceSuggestion(service: VKeyKeyboardService, pendingText: String?, @Suppress(
            "UNUSED_PARAMETER"
        ) clickedView: View) {
            service.performHaptic()
            val ic = service.currentInputConnection ?: return
            // The snapshot is taken before the commit so undo restores the text without the
            // inserted voice.
            service.pushUndoSnapshot()
            // newCursorPosition 1 puts the cursor after the inserted text and its trailing space.
            ic.commitText("$pendingText ", 1)
            service.prefs.setPendingVoiceText(null)
            // The cache is invalidated so the next render rebuilds the bar without the voice chip.
            service.updateWordPredictions(invalidateCache = true)
        }

        /**
         * Commit a word chip click — handles both Typing (replace partial word)
         * and Navigating (insert at cursor, maintain spaces) modes.
         * Also records the bigram with the previous word and
         * records the selected word as a typed word.
         */
        internal fun commitWordSuggestion(service: VKeyKeyboardService, isTypingSuggestion: Boolean, currentWord: String, cursorInfo: CursorWordInfo, word: String, previousWord: String) {
            service.performHaptic()
            val ic = service.currentInputConnection ?: return
            service.pushUndoSnapshot()

            // The partial word around the cursor is deleted only when the flag is set and a word
            // was being typed; otherwise the word is inserted at the cursor.
            if (isTypingSuggestion && currentWord.isNotEmpty()) {
                // TYPING MODE — replace the partial word using cursor-local coordinates
                ic.deleteSurroundingText(cursorInfo.wordBefore.length, cursorInfo.wordAfter.length)
            }

            // Insert the chosen word + trailing space.
            // When currentWord was empty (NAVIGATING MODE), there's no delete.
            // When a space already follows the cursor, don't add another one.
            val insert = if (isTypingSuggestion && cursorInfo.trailingHasSpace) word else "$word "
            ic.commitText(insert, 1)

            // Record the bigram with the previous word
            if (previousWord.isNotEmpty()) {
                service.userDict.recordBigram(previousWord, word)
            }
            // Record the selected word
            service.userDict.recordTypedWord(word, fromPrediction = true)

            // lastCommittedWord feeds the previous-word fallback of the next render; the buffer is
            // cleared so it starts a fresh word.
            service.lastCommittedWord = word
            service.currentWordBuffer.clear()
            service.updateWordPredictions(invalidateCache = true)
        }

        /** Dismiss the pending voice bar without committing. */
        fun clearPendingVoice(service: VKeyKeyboardService) {
            service.prefs.setPendingVoiceText(null)
            service.updateWordPredictions(invalidateCache = true)
        }
    }
}
