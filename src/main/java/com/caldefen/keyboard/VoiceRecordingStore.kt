/*
 * Keeps a capped history of voice recordings: each entry's metadata lives as one JSON array string
 * in private SharedPreferences, and its WAV audio lives as a file in an app-private directory. An
 * entry starts PENDING in createPending, then moves to DONE through markSuccess or to FAILED
 * through markFailed or recoverOrphanedPending, and markPending puts it back for a retry. Every
 * mutator re-reads the full list with getAll, rewrites it through saveTrimmed and deletes audio
 * files for entries that leave the list. The synchronized methods lock on the instance, so their
 * read-modify-write cycles are serialized only within one store object.
 */
package com.caldefen.keyboard

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class VoiceRecordingStore(context: Context) {

    private val appContext = context.applicationContext
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * The directory is created when the store is built, so later writes can assume it exists.
     */
    private val audioDir: File = File(appContext.filesDir, AUDIO_DIR_NAME).apply { mkdirs() }

    @Synchronized
    fun getAll(): List<VoiceRecordEntry> {
        // A missing key reads as an empty array, so a fresh install yields an empty list.
        val raw = prefs.getString(KEY_ENTRIES, "[]") ?: "[]"
        val out = mutableListOf<VoiceRecordEntry>()
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val id = obj.optString("id", "")
                // Records with no id cannot be targeted by the id-based mutators, so they are
                // skipped.
                if (id.isBlank()) continue
                out += VoiceRecordEntry(
                    id = id,
                    audioFileName = obj.optString("audioFileName", "").takeIf { it.isNotBlank() },
                    timestamp = obj.optLong("timestamp", 0L),
                    durationMs = obj.optLong("durationMs", 0L),
                    modeKey = obj.optString("modeKey", AiVoiceMode.STANDARD.key),
                    status = VoiceRecordStatus.fromKey(obj.optString("status")),
                    transcript = obj.optString("transcript", "").takeIf { it.isNotBlank() },
                    errorMessage = obj.optString("errorMessage", "").takeIf { it.isNotBlank() }
                )
            }
        } catch (_: Exception) { }
        // Newest first, the same order saveTrimmed writes.
        return out.sortedByDescending { it.timestamp }
    }

    @Synchronized
    fun createPending(wavBytes: ByteArray, durationMs: Long, mode: AiVoiceMode): VoiceRecordEntry {
        val id = UUID.randomUUID().toString()
        val fileName = "rec_${System.currentTimeMillis()}_${id.take(6)}.wav"
        val file = File(audioDir, fileName)
        // The audio is written before the entry is saved, so a failing write throws and no entry
        // without audio is created.
        file.writeBytes(wavBytes)

        val entry = VoiceRecordEntry(
            id = id,
            audioFileName = fileName,
            timestamp = System.currentTimeMillis(),
            durationMs = durationMs,
            modeKey = mode.key,
            status = VoiceRecordStatus.PENDING,
            transcript = null,
            errorMessage = null
        )
        val all = getAll().toMutableList()
        all.add(0, entry)
        // A new PENDING entry is the newest unfinished record, so trimming keeps it.
        saveTrimmed(all)
        return entry
    }

    @Synchronized
    fun markSuccess(
        id: String,
        transcript: String,
        mode: AiVoiceMode? = null,
        keepAudio: Boolean = false
    ) {
        val all = getAll()
        val updated = all.map {
            if (it.id != id) return@map it
            // By default a successful transcript makes the audio disposable, so the file is
            // deleted and its name cleared.
            if (!keepAudio) {
                it.audioFileName?.let { name -> runCatching { File(audioDir, name).delete() } }
            }
            it.copy(
                modeKey = mode?.key ?: it.modeKey,
                status = VoiceRecordStatus.DONE,
                transcript = transcript,
                errorMessage = null,
                audioFileName = if (keepAudio) it.audioFileName else null
            )
        }
        // An unknown id leaves every entry unchanged, but the list is still rewritten.
        saveTrimmed(updated)
    }

    @Synchronized
    fun markFailed(id: String, errorMessage: String, mode: AiVoiceMode? = null) {
        val all = getAll()
        val updated = all.map {
            if (it.id != id) return@map it
            // Audio and any earlier transcript stay, so the recording can be retried.
            it.copy(
                modeKey = mode?.key ?: it.modeKey,
                status = VoiceRecordStatus.FAILED,
                errorMessage = errorMessage
            )
        }
        saveTrimmed(updated)
    }

    @Synchronized
    fun markPending(id: String, mode: AiVoiceMode) {
        val all = getAll()
        val updated = all.map {
            if (it.id != id) return@map it
            it.copy(
                modeKey = mode.key,
                status = VoiceRecordStatus.PENDING,
                errorMessage = null
            )
        }
        saveTrimmed(updated)
    }

    @Synchronized
    fun delete(id: String) {
        val all = getAll()
        all.firstOrNull { it.id == id }?.audioFileName?.let {
            runCatching { File(audioDir, it).delete() }
        }
        // The metadata is removed even if the file deletion fails, because runCatching absorbs the
        // error.
        saveTrimmed(all.filterNot { it.id == id })
    }

    @Synchronized
    fun clearCompleted() {
        val all = getAll()
        // Keep only records whose status is not DONE; audio kept for a DONE one goes with it.
        all.filter { it.status == VoiceRecordStatus.DONE }.forEach { e ->
            e.audioFileName?.let { runCatching { File(audioDir, it).delete() } }
        }
        val keep = all.filterNot { it.status == VoiceRecordStatus.DONE }
        saveTrimmed(keep)
    }

    fun getAudioFile(entry: VoiceRecordEntry): File? {
        val name = entry.audioFileName ?: return null
        val f = File(audioDir, name)
        // A file no longer than WAV_HEADER_BYTES holds at most a header, so it is treated as
        // having no audio. This method takes no lock.
        return f.takeIf { it.exists() && it.length() > WAV_HEADER_BYTES }
    }

    @Synchronized
    fun getFailedCount(): Int = getAll().count { it.status == VoiceRecordStatus.FAILED }

    /**
     * Marks PENDING entries older than [maxAgeMs] as FAILED and returns how many were changed.
     */
    @Synchronized
    fun recoverOrphanedPending(maxAgeMs: Long = 90_000L): Int {
        // With the default 90 000 ms, a PENDING entry stamped 100 s ago falls before the cutoff
        // and becomes FAILED, while one stamped 60 s ago stays PENDING.
        val cutoff = System.currentTimeMillis() - maxAgeMs
        var recovered = 0
        val updated = getAll().map { entry ->
            if (entry.status == VoiceRecordStatus.PENDING && entry.timestamp < cutoff) {
                recovered++
                entry.copy(
                    status = VoiceRecordStatus.FAILED,
                    errorMessage = entry.errorMessage
                        ?: "پردازش صوتی ناتمام ماند؛ برای تلاش مجدد آماده است."
                )
            } else entry
        }
        // Storage is written only when at least one entry changed.
        if (recovered > 0) saveTrimmed(updated)
        return recovered
    }

    private fun saveTrimmed(entries: List<VoiceRecordEntry>) {
        val sorted = entries.sortedByDescending { it.timestamp }
        val trimmed = if (sorted.size > MAX_ENTRIES) {
            // Over the cap, unfinished entries win over DONE ones. With 30 entries of which 5 are
            // not DONE, all 5 are kept plus the 20 newest DONE, and the audio of the 5 oldest DONE
            // entries is deleted. With 27 unfinished entries, only the 25 newest are kept.
            val unfinished = sorted.filter { it.status != VoiceRecordStatus.DONE }
            val kept = (unfinished + sorted.filter { it.status == VoiceRecordStatus.DONE }).take(MAX_ENTRIES)
            val keepIds = kept.map { it.id }.toSet()
            sorted.forEach { e ->
                if (e.id !in keepIds) {
                    e.audioFileName?.let { name ->
                        runCatching { File(audioDir, name).delete() }
                    }
                }
            }
            // The kept set is re-sorted, because the unfinished-first concatenation broke the time
            // order.
            kept.sortedByDescending { it.timestamp }
        } else sorted

        val arr = JSONArray()
        trimmed.forEach { e ->
            arr.put(
                JSONObject()
                    .put("id", e.id)
                    .put("audioFileName", e.audioFileName ?: "")
                    .put("timestamp", e.timestamp)
                    .put("durationMs", e.durationMs)
                    .put("modeKey", e.modeKey)
                    .put("status", e.status.key)
                    .put("transcript", e.transcript ?: "")
                    .put("errorMessage", e.errorMessage ?: "")
            )
        }
        // apply() updates the in-memory preferences at once and writes to disk later, so the next
        // getAll already sees the change.
        prefs.edit().putString(KEY_ENTRIES, arr.toString()).apply()
    }

    companion object {
        private const val PREFS_NAME = "vkey_voice_history"
        private const val KEY_ENTRIES = "voice_entries_json"
        private const val AUDIO_DIR_NAME = "voice_recordings"
        private const val MAX_ENTRIES = 25
        private const val WAV_HEADER_BYTES = 44L
    }
}
