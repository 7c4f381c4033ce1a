package com.caldefen.keyboard

import android.view.inputmethod.InputConnection

/**
 * Snapshot of the current input text for word prediction: the trimmed selection
 * when voice input is idle, otherwise the text before and after the cursor.
 */
internal fun snapshotInputText(ic: InputConnection, voiceActive: Boolean, processingVoice: Boolean): Triple<String, String?, String?> {
    // Each read is wrapped in runCatching, so a failing connection gives empty strings instead of
    // throwing.
    val sel = runCatching { ic.getSelectedText(0)?.toString()?.trim().orEmpty() }.getOrDefault("")
    // A selection is ignored while voice input is active or processing.
    if (sel.isNotEmpty() && !voiceActive && !processingVoice) return Triple(sel, null, null)
    // Context is capped at 80 characters before and 32 after the cursor.
    val before = runCatching { ic.getTextBeforeCursor(80, 0)?.toString().orEmpty() }.getOrDefault("")
    val after = runCatching { ic.getTextAfterCursor(32, 0)?.toString().orEmpty() }.getOrDefault("")
    return Triple("", before, after)
}
