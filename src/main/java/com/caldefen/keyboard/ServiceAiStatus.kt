package com.caldefen.keyboard

import android.content.Intent
import android.widget.LinearLayout
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/*
 * Keyboard service: AI on selected text, OCR hand-off, launchers and status. Each
 * function below is reached from a bridge of VKeyKeyboardService's companion or from a class that
 * calls the service.
 */

/** Starts one of the app's screens from the keyboard, in a task of its own. */
internal fun VKeyKeyboardService.launchActivity(cls: Class<*>): Any {
    startActivity(Intent(this, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    return Unit
}

/** Toolbar settings button (ServiceValueSupplier kind 1). */
internal fun VKeyKeyboardService.openSettings(): Any = launchActivity(SettingsActivity::class.java)

/** Toolbar OCR button (ServiceValueSupplier kind 6). */
internal fun VKeyKeyboardService.openOcr(): Any = launchActivity(OcrActivity::class.java)

/** Toolbar voice-history button (ServiceValueSupplier kind 18). */
internal fun VKeyKeyboardService.openVoiceHistory(): Any = launchActivity(VoiceHistoryActivity::class.java)

/** Tap on the toolbar's status label: clears a message that is shown, else opens the settings. */
internal fun VKeyKeyboardService.onStatusLabelClick() {
    if (voiceActive || processingVoice || voice.aiBusyMode != null) return
    if (voice.activeStatus != null) clearActiveStatus() else launchActivity(SettingsActivity::class.java)
}

// ── AI on the selection ─────────────────────────────────────────────────────────

/** The quick-AI bar over a selection: Fix, Formal, Translate, Bullets, the saved mode, and more. */
internal fun VKeyKeyboardService.renderQuickAiSelectionBar(bar: LinearLayout, selectedText: String) {
    bar.removeAllViews()
    val lang = prefs.getAppLanguage()
    val quick = linkedMapOf(
        AiVoiceMode.STANDARD to AppStrings.quickFix(lang),
        AiVoiceMode.FORMAL to AppStrings.quickFormal(lang),
        AiVoiceMode.TRANSLATE_EN to AppStrings.quickTranslate(lang),
        AiVoiceMode.BULLETS to AppStrings.quickBullets(lang),
    )
    val saved = prefs.getVoiceMode()
    if (saved !in quick && !saved.isLiveStreaming && !saved.isGeminiLiveRealtime) quick[saved] = AppStrings.modeShortLabel(saved, lang)
    for ((mode, label) in quick) {
        val busy = mode == voice.aiBusyMode
        bar.addView(barChip(if (busy) "⏳ $label" else label, busy).apply {
            setOnClickListener(AiModeClickListener(this@renderQuickAiSelectionBar, mode, selectedText))
            setOnLongClickListener(ServiceLongClickListener(this@renderQuickAiSelectionBar, selectedText, 0))
        })
    }
    bar.addView(createIconButton(R.drawable.ic_ui_sparkles, 34) { showSelectionModePicker(selectedText) })
}

/** Long press on the quick-AI bar: every text mode for the selected text. */
internal fun VKeyKeyboardService.showSelectionModePicker(text: String): Boolean {
    val lang = prefs.getAppLanguage()
    showPicker(if (uiEnglish()) "Apply to the selection" else "اعمال روی متن انتخاب‌شده") { list ->
        for (mode in AiVoiceMode.values()) {
            if (mode.isLiveStreaming || mode.isGeminiLiveRealtime) continue
            list.addView(pickerRow(AppStrings.modeIcon(mode), AppStrings.modeFullLabel(mode, lang), ViewActionClickListener(this, text, list, mode.key)))
        }
    }
    return true
}

/** A quick-AI chip: the plan that allows AI is checked first. */
internal fun VKeyKeyboardService.onQuickAiModeClick(mode: AiVoiceMode, text: String) {
    if (!licenseManager.canUseAiFeature(prefs.getApiProvider())) {
        showAiLocked(mode)
        return
    }
    transformSelection(mode, text)
}

/**
 * Sends the selection through the mode's text prompt and replaces it (undoable). Right after a
 * transform the result stays selected, and a second mode is applied to the original text.
 * Called behind the licence check.
 */
internal fun VKeyKeyboardService.transformSelection(mode: AiVoiceMode, text: String) {
    if (voice.aiBusyMode != null) return
    val source = if (text == voice.aiLastResult) voice.aiOriginalText ?: text else text
    val provider = licenseManager.resolveEffectiveProvider(prefs.getApiProvider())
    val baseUrl = licenseManager.resolveEffectiveBaseUrl(provider, prefs.getBaseUrl())
    val license = licenseManager.resolveProxyAuthHeader()
    val model = prefs.getModelId()
    val session = inputSessionId
    voice.aiBusyMode = mode
    showActiveStatus(if (uiEnglish()) "Processing…" else "در حال پردازش…")
    updateWordPredictions(invalidateCache = true)
    serviceScope.launch {
        val result = withContext(Dispatchers.IO) {
            AiApiClient.transformTextBody(prefs.getApiKey(), source, provider, model, baseUrl,
                prefs.resolveTemperature(mode), prefs.resolveTextTransformPrompt(mode), license)
        }
        voice.aiBusyMode = null
        when (result) {
            is TranscriptionResult.Success -> {
                val notice = prefs.applyAutoFailoverIfNeeded(result, model)
                if (notice != null) showActiveStatus(notice) else clearActiveStatus()
                if (session == inputSessionId) replaceSelection(text, result.text, source)
                else prefs.setPendingVoiceText(result.text)
            }
            is TranscriptionResult.Error -> showActiveStatus("⚠️ " + result.message)
        }
        updateWordPredictions(invalidateCache = true)
    }
}

/** Replaces [shown] (still the selection, or found again in the field) and selects the result. */
private fun VKeyKeyboardService.replaceSelection(shown: String, result: String, original: String) {
    val ic = currentInputConnection ?: return
    val snap = snapshotField() ?: return
    var start = snap.selStart
    if (snap.text.substring(minOf(snap.selStart, snap.selEnd), maxOf(snap.selStart, snap.selEnd)) != shown) {
        start = snap.text.indexOf(shown)
        if (start < 0) { prefs.setPendingVoiceText(result); return }
    }
    pushUndoSnapshot()
    ic.beginBatchEdit()
    ic.setSelection(start, start + shown.length)
    ic.commitText(result, 1)
    ic.setSelection(start, start + result.length)
    ic.endBatchEdit()
    voice.aiOriginalText = original
    voice.aiLastResult = result
}

// ── Shown with the keyboard: OCR text, notice, status ───────────────────────────

/** Set in onCreate: the trial count the AI server reports (IO thread) reaches the status label. */
internal fun VKeyKeyboardService.initVoiceAndStatus() {
    AiApiClient.onTrialRemainingUpdated = { n -> mainHandler.post { voice.trialRemaining = n; updatePassiveStatusLabel() } }
}

/** onStartInputView: the OCR text waiting from OcrActivity once, a pending notice once, the status. */
internal fun VKeyKeyboardService.onVoiceStatusShown() {
    val ocr = prefs.getPendingOcrText()
    if (!ocr.isNullOrEmpty()) {
        prefs.setPendingOcrText(null)
        pushUndoSnapshot()
        currentInputConnection?.commitText(ocr, 1)
    }
    remoteConfig.consumePendingKeyboardNotice()?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
    if (!voiceActive && !processingVoice && voice.aiBusyMode == null) voice.activeStatus = null
    refreshVoiceViews()
    updatePassiveStatusLabel()
}

/**
 * The status label when nothing is being recorded or processed: offline, update, plan and trial
 * (the service's updatePassiveStatusLabel, which ServiceNetworkCallback and ServiceRunnable call).
 */
internal fun VKeyKeyboardService.showPassiveStatus() {
    val label = statusLabel ?: return
    if (voice.activeStatus != null) return
    val en = uiEnglish()
    val trial = voice.trialRemaining
    label.text = when {
        !isNetworkAvailable -> if (en) "Offline · normal typing still works" else "آفلاین · تایپ عادی فعال است"
        remoteConfig.isUpdateRequired() -> "⚠️ " + remoteConfig.getUpdateMessage()
        trial != null -> licenseManager.getActiveTier().badge + " · " + (if (en) "trial left: $trial" else "باقی‌ماندهٔ آزمایشی: $trial")
        else -> licenseManager.getActiveTier().badge
    }
}
