/*
 * Keeps learned words with use counts and last-use times, plus lists of recent follow-up words per
 * lowercased word, in memory and mirrors them to a JSON file in the app's files directory. The
 * constructor loads that file and then merges legacy preferences once. Record calls change the
 * maps under the instance lock and schedule a debounced write on an IO coroutine, while removal
 * and clearing write at once. flushNow shares that lock, so a write sees a consistent view of both
 * maps. A word counts as learned only once its count reaches MIN_PROMOTE_COUNT.
 */
package com.caldefen.keyboard

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class UserDictionaryStore(
    context: Context,
    migrateFrom: PrefsManager? = null
) {
    private val file = File(context.applicationContext.filesDir, FILE_NAME)
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var flushJob: Job? = null
    /**
     * Set on every change and cleared only after a successful write, so a failed write leaves it
     * set and a later flush retries.
     */
    private var dirty = false

    /**
     * count is capped at 9999; lastUsed is epoch milliseconds and orders both eviction and the
     * stats list.
     */
    data class WordStat(var count: Int, var lastUsed: Long)

    /**
     * Keys keep the word's case as typed; insertion order is the order written to the file.
     */
    private val wordsMap = LinkedHashMap<String, WordStat>()
    /**
     * recordBigram removes and re-inserts its key, so the first key is always the head recorded
     * least recently.
     */
    private val bigramsMap = LinkedHashMap<String, MutableList<String>>()

    init {
        /**
         * Loading comes first so that migration only fills words and heads the file does not
         * already hold.
         */
        loadFromDisk()
        migrateFrom?.let { migrateLegacyPrefs(it) }
    }

    private fun loadFromDisk() {
        if (!file.exists()) return
        try {
            val root = JSONObject(file.readText())
            root.optJSONArray("words")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val w = o.optString("w", "")
                    // A word missing from the entry or one character long is dropped. A missing
                    // count defaults to MIN_PROMOTE_COUNT, so the word loads as already learned.
                    if (w.length < 2) continue
                    val c = o.optInt("c", MIN_PROMOTE_COUNT)
                    val t = o.optLong("t", 0L)
                    wordsMap[w] = WordStat(c, t)
                }
            }
            root.optJSONObject("bigrams")?.let { bi ->
                val keys = bi.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val arr = bi.optJSONArray(k) ?: continue
                    val list = mutableListOf<String>()
                    for (i in 0 until arr.length()) {
                        val w = arr.optString(i, "")
                        if (w.isNotBlank()) list.add(w)
                    }
                    // A stored list longer than the cap keeps only its first five entries.
                    if (list.isNotEmpty()) bigramsMap[k] = list.take(MAX_NEXT_PER_WORD).toMutableList()
                }
            }
        } catch (_: Exception) { }
    }

    private fun migrateLegacyPrefs(prefs: PrefsManager) {
        if (prefs.isDictionaryMigrated()) return
        val now = System.currentTimeMillis()
        prefs.getUserLearnedWords().forEach { w ->
            if (w.length >= 2 && !wordsMap.containsKey(w)) {
                // Migrated words start at MIN_PROMOTE_COUNT, so they count as learned at once.
                wordsMap[w] = WordStat(MIN_PROMOTE_COUNT, now)
            }
            val nexts = prefs.getLearnedNextWords(w)
            if (nexts.isNotEmpty()) {
                // Lowercased to match the keys used by getNextWords and recordBigram.
                val key = w.lowercase()
                if (!bigramsMap.containsKey(key)) {
                    bigramsMap[key] = nexts.take(MAX_NEXT_PER_WORD).toMutableList()
                }
            }
        }
        prefs.exportLegacyBigrams().forEach { (k, v) ->
            if (!bigramsMap.containsKey(k) && v.isNotEmpty()) {
                bigramsMap[k] = v.take(MAX_NEXT_PER_WORD).toMutableList()
            }
        }
        prefs.markDictionaryMigrated()
        if (wordsMap.isNotEmpty() || bigramsMap.isNotEmpty()) {
            dirty = true
            flushNow()
        }
    }

    private fun scheduleFlush() {
        dirty = true
        // This is a debounce: each change restarts the 2-second wait. Words typed one second apart
        // are written once, 2 s after the last one.
        flushJob?.cancel()
        flushJob = ioScope.launch {
            delay(FLUSH_DELAY_MS)
            flushNow()
        }
    }

    @Synchronized
    private fun flushNow() {
        if (!dirty) return
        try {
            val root = JSONObject()
            val wordsArr = JSONArray()
            wordsMap.forEach { (w, st) ->
                wordsArr.put(
                    JSONObject()
                        .put("w", w)
                        .put("c", st.count)
                        .put("t", st.lastUsed)
                )
            }
            val biObj = JSONObject()
            bigramsMap.forEach { (k, v) ->
                biObj.put(k, JSONArray(v))
            }
            root.put("words", wordsArr)
            root.put("bigrams", biObj)
            file.writeText(root.toString())
            dirty = false
        } catch (_: Exception) { }
    }

    fun flushAsyncIfNeeded() {
        if (!dirty) return
        // Writes at once, without the debounce delay, but only when changes are pending.
        ioScope.launch { flushNow() }
    }

    @Synchronized
    fun getAllWordCount(): Int = wordsMap.count { it.value.count >= MIN_PROMOTE_COUNT }

    @Synchronized
    fun getLearnedWords(): Set<String> {
        return wordsMap.filterValues { it.count >= MIN_PROMOTE_COUNT }.keys.toSet()
    }

    @Synchronized
    fun getNextWords(prevWord: String): List<String> {
        val key = prevWord.trim().lowercase()
        if (key.isEmpty()) return emptyList()
        return bigramsMap[key]?.toList() ?: emptyList()
    }

    @Synchronized
    fun recordBigram(prevWord: String, nextWord: String) {
        val key = prevWord.trim().lowercase()
        val cand = nextWord.trim()
        // Both words must be 2 to 24 characters long after trimming.
        if (key.length < 2 || cand.length < 2 || key.length > 24 || cand.length > 24) return
        val arr = bigramsMap.remove(key) ?: mutableListOf()
        // Together with the next line, this moves an existing follower to the front instead of
        // duplicating it.
        arr.remove(cand)
        arr.add(0, cand)
        // With six entries, the sixth and oldest is dropped.
        if (arr.size > MAX_NEXT_PER_WORD) arr.subList(MAX_NEXT_PER_WORD, arr.size).clear()
        bigramsMap[key] = arr
        if (bigramsMap.size > MAX_BIGRAM_HEADS) {
            // When the 601st head arrives, the head recorded longest ago is removed.
            bigramsMap.keys.firstOrNull()?.let { bigramsMap.remove(it) }
        }
        scheduleFlush()
    }

    @Synchronized
    fun recordTypedWord(word: String, fromPrediction: Boolean = false) {
        val w = word.trim()
        val len = w.length
        if (len < 2 || len > 24) return
        val now = System.currentTimeMillis()
        val existing = wordsMap[w]
        if (existing != null) {
            // A new predicted word starts at 2 and is learned at once. A new typed word starts at
            // 1 and becomes learned on its second use.
            val bump = if (fromPrediction) 2 else 1
            existing.count = (existing.count + bump).coerceAtMost(9999)
            existing.lastUsed = now
        } else {
            // Eviction happens only when a new word arrives with the map full. Existing words are
            // updated without limit.
            if (wordsMap.size >= MAX_WORDS) {
                evictOldestWord()
            }
            wordsMap[w] = WordStat(if (fromPrediction) 2 else 1, now)
        }
        scheduleFlush()
    }

    // Evicts words not yet learned first, then the least recently used.
    private fun evictOldestWord() {
        // false sorts before true, so a word with count 1 used a moment ago is evicted before a
        // learned word last used long ago.
        val cut = wordsMap.entries
            .minWithOrNull(compareBy<Map.Entry<String, WordStat>> { it.value.count >= MIN_PROMOTE_COUNT }.thenBy { it.value.lastUsed })
        cut?.key?.let { wordsMap.remove(it) }
    }

    @Synchronized
    fun removeWord(word: String): Boolean {
        // The word entry and followers are matched by the exact string, while the head key is
        // trimmed and lowercased.
        val had = wordsMap.remove(word) != null
        val key = word.trim().lowercase()
        bigramsMap.remove(key)
        bigramsMap.values.forEach { arr -> arr.remove(word) }
        // Changes only to bigrams neither set dirty nor write here.
        if (had) {
            dirty = true
            flushNow()
        }
        return had
    }

    @Synchronized
    fun getLearnedWordStats(): List<Pair<String, Int>> = wordsMap.entries
        .filter { it.value.count >= MIN_PROMOTE_COUNT }
        .sortedWith(compareByDescending<Map.Entry<String, WordStat>> { it.value.lastUsed }.thenByDescending { it.value.count })
        .map { it.key to it.value.count }

    @Synchronized
    fun clearAll() {
        wordsMap.clear()
        bigramsMap.clear()
        dirty = true
        flushNow()
    }

    companion object {
        private const val FILE_NAME = "user_dictionary.json"
        private const val MAX_WORDS = 2000
        private const val MAX_BIGRAM_HEADS = 600
        private const val MAX_NEXT_PER_WORD = 5
        private const val MIN_PROMOTE_COUNT = 2
        private const val FLUSH_DELAY_MS = 2000L

        /**
         * Stores the application context with the instance, so a call with a different application
         * context builds a new store.
         */
        @Volatile private var shared: Pair<Context, UserDictionaryStore>? = null

        /**
         * The one store of the app's process: the keyboard and the settings screen share it, so a
         * word removed in settings is gone for the keyboard too and no copy rewrites the other's file.
         */
        fun shared(context: Context, migrateFrom: PrefsManager? = null): UserDictionaryStore = synchronized(this) {
            val app = context.applicationContext
            // migrateFrom matters only when a store is created; later calls ignore it.
            shared?.takeIf { it.first === app }?.second
                ?: UserDictionaryStore(app, migrateFrom).also { shared = app to it }
        }
    }
}
