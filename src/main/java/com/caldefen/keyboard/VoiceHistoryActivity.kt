/*
 * Shows the stored voice recordings as cards and lets the user play, copy, retry or delete each
 * one. onCreate builds a fixed header and an empty list column, then calls render(), which
 * rebuilds every card from store.getAll(). Views do not watch the store, so each action changes
 * the store or playback state and then calls render() again. The player and playingId fields hold
 * the one recording being played, and render() reads playingId to choose each card's Play or Stop
 * button. A retry marks the entry pending, transcribes the file off the main thread inside scope,
 * and records the result.
 */
package com.caldefen.keyboard

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The recordings of VoiceRecordingStore, newest first, with status, transcript or error, and
 * play/stop, copy, retry (AI-gated, with a chosen mode) and delete. Views are built in code.
 */
class VoiceHistoryActivity : AppCompatActivity() {
    lateinit var prefs: PrefsManager
    lateinit var licenseManager: LicenseManager
    lateinit var store: VoiceRecordingStore
    internal lateinit var list: LinearLayout
    /**
     * Holds the one MediaPlayer in use; togglePlayback stops the old player before making a new
     * one, so only one recording plays at a time.
     */
    private var player: MediaPlayer? = null
    /**
     * Id of the entry whose card shows Stop; it is null whenever nothing is playing.
     */
    private var playingId: String? = null
    private val scope = MainScope()
    /**
     * Reads the app language from prefs on every access, so it only works after onCreate has set
     * prefs.
     */
    private val isEn get() = prefs.getAppLanguage() == AppLanguage.ENGLISH

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = PrefsManager(this)
        licenseManager = LicenseManager(this)
        store = VoiceRecordingStore(this)
        store.recoverOrphanedPending()
        val content = screenColumn(isEn)
        val header = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(icon(R.drawable.ic_ui_voice_history, ""))
        header.addView(text(if (isEn) "Voice history" else "تاریخچه صوتی", 20, INK, true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        header.addView(text(if (isEn) "Clear completed" else "پاک‌کردن انجام‌شده‌ها", 12, ACCENT, true).apply {
            setPadding(dp(8), dp(6), dp(8), dp(6))
            // Clears the store first, then rebuilds the list so the removed cards disappear.
            setOnClickListener(ActivityActionClickListener({ store.clearCompleted(); render() }, 4))
        })
        header.addView(icon(R.drawable.ic_ui_close, if (isEn) "Close" else "بستن").apply {
            setOnClickListener(ActivityViewClickListener(this@VoiceHistoryActivity, 4))
        })
        content.addView(header)
        // render() empties and refills this column, so it has to be assigned before the first
        // render().
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dp(12), 0, 0) }
        content.addView(list)
        // With isFillViewport set, the content stretches to the full screen height even when the
        // list is short.
        setContentView(ScrollView(this).apply { setBackgroundColor(CANVAS); isFillViewport = true; addView(content) })
        render()
    }

    override fun onPause() {
        super.onPause()
        // Releases the player when the screen loses focus, so audio does not keep playing behind
        // another screen.
        stopPlayback()
    }

    override fun onDestroy() {
        // Cancelling the scope also cancels any retry that is still running, so its render() never
        // runs after the activity is gone.
        scope.cancel()
        super.onDestroy()
    }

    fun render() {
        // Every render is a full rebuild: all cards are removed and then created again from the
        // store.
        list.removeAllViews()
        val entries = store.getAll()
        if (entries.isEmpty()) {
            // An empty store shows only this line, because the forEach below adds nothing.
            list.addView(text(if (isEn) "No recordings yet." else "هنوز ضبطی نیست.", 13, MUTED, false).apply { gravity = Gravity.CENTER })
        }
        val lang = prefs.getAppLanguage()
        // Built once per render and shared by every failed card's Retry button; modes marked
        // live-streaming or Gemini live realtime are not offered.
        val retryModes = ArrayList(AiVoiceMode.values().filter { !it.isLiveStreaming && !it.isGeminiLiveRealtime })
        entries.forEach { e ->
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = rounded(SURFACE, 16, BORDER)
                setPadding(dp(14), dp(10), dp(14), dp(8))
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) }
            }
            val mode = AiVoiceMode.fromKey(e.modeKey)
            val top = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
            top.addView(icon(AppStrings.modeIcon(mode), ""))
            top.addView(text(AppStrings.modeBadgeLabel(mode, lang, prefs.getTranslateTargetLanguage()), 13, INK, true),
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            // Picks a label and colour for each of the three statuses; the colour is used again
            // below for the text of a failed entry.
            val (label, color) = when (e.status) {
                VoiceRecordStatus.PENDING -> (if (isEn) "Pending" else "در انتظار") to Color.rgb(196, 134, 20)
                VoiceRecordStatus.FAILED -> (if (isEn) "Failed" else "ناموفق") to Color.rgb(194, 65, 65)
                VoiceRecordStatus.DONE -> (if (isEn) "Done" else "انجام شد") to Color.rgb(31, 145, 105)
            }
            top.addView(text(label, 11, Color.WHITE, true).apply { background = rounded(color, 10, 0); setPadding(dp(8), dp(2), dp(8), dp(2)) })
            card.addView(top)
            // Whole seconds are split into minutes and seconds, e.g. 125400 ms gives 125 s, which
            // shows as "2:05".
            val secs = e.durationMs / 1000
            card.addView(text(DateUtils.formatDateTime(this, e.timestamp, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME) +
                "  ·  %d:%02d".format(secs / 60, secs % 60), 11, MUTED, false))
            // A done entry shows its transcript; a pending or failed entry shows its errorMessage,
            // and a null body adds no text view.
            val body = if (e.status == VoiceRecordStatus.DONE) e.transcript else e.errorMessage
            if (body != null) card.addView(text(body, 14, if (e.status == VoiceRecordStatus.FAILED) color else INK, false).apply { setPadding(0, dp(6), 0, 0) })
            val actions = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(4), 0, 0) }
            // The Play/Stop button appears only when the store still has the audio file for this
            // entry.
            if (store.getAudioFile(e) != null) {
                val playing = playingId == e.id
                actions.addView(action(if (playing) R.drawable.ic_ui_stop else R.drawable.ic_ui_mic,
                    if (isEn) (if (playing) "Stop" else "Play") else (if (playing) "توقف" else "پخش"), VoiceHistorySupplier(this, e, 0)))
            }
            // Copy is offered whenever a transcript exists, whatever the entry's status.
            if (e.transcript != null) actions.addView(action(R.drawable.ic_ui_copy, if (isEn) "Copy" else "کپی", VoiceHistorySupplier(this, e, 1)))
            // Only failed entries get Retry; it passes the filtered retryModes list on for the
            // mode dialog.
            if (e.status == VoiceRecordStatus.FAILED) actions.addView(action(R.drawable.ic_ui_redo, if (isEn) "Retry" else "تلاش مجدد",
                LazySettingsSupplier(isEn, retryModes, this, e)))
            actions.addView(action(R.drawable.ic_ui_delete, if (isEn) "Delete" else "حذف", VoiceHistorySupplier(this, e, 2)))
            card.addView(actions)
            list.addView(card)
        }
    }

    /**
     * The retry itself (the caller checks the AI gate first): transcribes the kept WAV again in
     * [mode] and stores the result as done or failed.
     */
    fun retry(e: VoiceRecordEntry, mode: AiVoiceMode): Job? {
        // With no audio file, the entry is left unchanged and the method returns null without
        // starting a job.
        val file = store.getAudioFile(e) ?: run {
            toast("فایل صوتی در دسترس نیست.", "Audio not available.")
            return null
        }
        // The entry is marked pending and the list redrawn before the job starts, so the card
        // shows Pending at once.
        store.markPending(e.id, mode)
        render()
        // Provider and model are read on the main thread before the job starts; the same model is
        // later passed to the failover check.
        val provider = licenseManager.resolveEffectiveProvider(prefs.getApiProvider())
        val model = prefs.getModelId()
        // The job runs on the main thread; only the file read and the network call move to
        // Dispatchers.IO, so the store updates and render() happen on the main thread.
        return scope.launch {
            // The same call as the keyboard's own voice job.
            val result = withContext(Dispatchers.IO) {
                // readBytes loads the whole audio file into memory inside the IO context.
                AiApiClient.transcribeAudioBody(prefs.getApiKey(), file.readBytes(), provider, model,
                    licenseManager.resolveEffectiveBaseUrl(provider, prefs.getBaseUrl()), prefs.resolvePrompt(mode),
                    prefs.resolveTemperature(mode), licenseManager.resolveProxyAuthHeader(), false)
            }
            when (result) {
                is TranscriptionResult.Success -> {
                    store.markSuccess(e.id, result.text, mode)
                    prefs.setPendingVoiceText(result.text)
                    // The text goes to the app's clipboard store only when the auto-copy setting
                    // is on.
                    if (prefs.getAutoCopyVoiceToClipboard()) ClipboardStore(this@VoiceHistoryActivity).addCopy(result.text)
                    // A non-null result from the failover check is a message, which is shown as a
                    // long toast.
                    prefs.applyAutoFailoverIfNeeded(result, model)?.let { Toast.makeText(this@VoiceHistoryActivity, it, Toast.LENGTH_LONG).show() }
                }
                is TranscriptionResult.Error -> store.markFailed(e.id, result.message, mode)
            }
            // Runs after either outcome, so the card moves from Pending to Done or Failed.
            render()
        }
    }

    private fun stopPlayback() {
        // Releasing the player and clearing both fields is what makes the next render() show Play
        // again.
        player?.release()
        player = null
        playingId = null
    }

    private fun action(res: Int, label: String, fn: Function0<*>) =
        icon(res, label).apply { setOnClickListener(ActivityActionClickListener(fn, 4)) }

    /**
     * Takes the Persian text first and the English text second, and shows the one that matches the
     * app language.
     */
    private fun toast(fa: String, en: String) = Toast.makeText(this, if (isEn) en else fa, Toast.LENGTH_SHORT).show()

    companion object {
        @JvmStatic
        fun togglePlayback(a: VoiceHistoryActivity, e: VoiceRecordEntry): Any {
            // Captured before stopPlayback(), which clears playingId; a tap on the playing entry
            // therefore only stops it.
            val wasPlaying = a.playingId == e.id
            a.stopPlayback()
            if (!wasPlaying) {
                // A missing file shows a toast and returns early, which skips the render() below.
                val file = a.store.getAudioFile(e) ?: return a.toast("فایل صوتی در دسترس نیست.", "Audio not available.")
                try {
                    // Prepares synchronously and then starts; when playback ends, the completion
                    // listener clears the state and redraws.
                    a.player = MediaPlayer().apply {
                        setDataSource(file.path)
                        setOnCompletionListener { a.stopPlayback(); a.render() }
                        prepare()
                        start()
                    }
                    // playingId is set only after start() has returned, so a failure never leaves
                    // a card showing Stop.
                    a.playingId = e.id
                } catch (ex: Exception) {
                    // A failure in setDataSource, prepare or start clears the playback state and
                    // shows a toast.
                    a.stopPlayback()
                    a.toast("پخش ممکن نشد.", "Playback failed.")
                }
            }
            a.render()
            return Unit
        }

        @JvmStatic
        fun copyTranscript(a: VoiceHistoryActivity, e: VoiceRecordEntry): Any {
            val cm = a.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // A null transcript gives an empty clip.
            cm.setPrimaryClip(ClipData.newPlainText("transcript", e.transcript.orEmpty()))
            a.toast("کپی شد", "Copied")
            return Unit
        }

        @JvmStatic
        fun deleteEntry(a: VoiceHistoryActivity, e: VoiceRecordEntry): Any {
            // Playback is stopped before the store deletes the entry.
            if (a.playingId == e.id) a.stopPlayback()
            a.store.delete(e.id)
            a.render()
            return Unit
        }

        @JvmStatic
        fun retryWithSelectedMode(isEn: Boolean, modes: ArrayList<*>, a: VoiceHistoryActivity, e: VoiceRecordEntry): Any {
            val lang = if (isEn) AppLanguage.ENGLISH else AppLanguage.PERSIAN
            // The labels keep the same order as modes, so the dialog's index `which` maps straight
            // back to a mode.
            val labels = modes.map { AppStrings.modeFullLabel(it as AiVoiceMode, lang) }.toTypedArray()
            AlertDialog.Builder(a).setTitle(if (isEn) "Retry with mode" else "تلاش مجدد با مود")
                .setItems(labels) { _, which ->
                    if (a.licenseManager.canUseAiFeature(a.prefs.getApiProvider())) a.retry(e, modes[which] as AiVoiceMode)
                    else a.toast("تلاش مجدد به اشتراک پلاس (یا پرو با سرویس‌دهنده‌ی خودتان) نیاز دارد.",
                        "Retry needs an active Plus plan (or Pro with your own provider).")
                }
                .setNegativeButton(if (isEn) "Cancel" else "انصراف", null).show()
            return Unit
        }

        @JvmStatic
        fun runClickAction(action: Function0<*>, v: View) {
            // Runs the action and ignores the clicked view.
            action.invoke()
        }

        @JvmStatic
        fun onCloseClicked(a: VoiceHistoryActivity, v: View) {
            a.finish()
        }
    }
}
