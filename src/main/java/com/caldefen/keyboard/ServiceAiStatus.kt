package com.caldefen.keyboard

import android.widget.LinearLayout

/*
 * Keyboard service, part 5: AI on selected text, OCR hand-off, launchers and status. Each
 * function below is reached from a bridge of VKeyKeyboardService's companion or from a class that
 * calls the service.
 */

/** Toolbar settings button (ServiceValueSupplier kind 1). */
internal fun VKeyKeyboardService.createToolbar(): Any = TODO("keyboard service, part 5")

/** Toolbar OCR button (ServiceValueSupplier kind 6). */
internal fun VKeyKeyboardService.getToolbarPanel(): Any = TODO("keyboard service, part 5")

/** Toolbar voice-history button (ServiceValueSupplier kind 18). */
internal fun VKeyKeyboardService.createMainToolbarSpec(): Any = TODO("keyboard service, part 5")

/** Tap on the toolbar's status label (ServiceClickListener kind 6). */
internal fun VKeyKeyboardService.onToolbarButtonClick(): Unit = TODO("keyboard service, part 5")

internal fun VKeyKeyboardService.onQuickAiModeClick(mode: AiVoiceMode, text: String): Unit = TODO("keyboard service, part 5")
internal fun VKeyKeyboardService.onAiSelectionClick(text: String): Boolean = TODO("keyboard service, part 5")

/** Called by RenderWordPredictionsCoroutine when text is selected. */
internal fun VKeyKeyboardService.renderQuickAiSelectionBar(bar: LinearLayout, selectedText: String): Unit =
    TODO("keyboard service, part 5")

/** The status label's passive text; VKeyKeyboardService.updatePassiveStatusLabel() (called by
 * ServiceNetworkCallback and ServiceRunnable) forwards here. */
internal fun VKeyKeyboardService.showPassiveStatus(): Unit = TODO("keyboard service, part 5")
