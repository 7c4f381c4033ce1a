package com.caldefen.keyboard

/**
 * Persian word list, the twin of EnglishDictionary. The classpath resource dict/fa_words.txt holds
 * one word a line, most common first; a word may be followed by a TAB and the words that usually
 * come next (space-separated). The line whose word is "*" gives the fallback next words. Lines
 * starting with '#' are comments, and words shorter than two characters are dropped.
 */
object PersianDictionary {

    private class Data(val words: List<String>, val bigrams: Map<String, List<String>>, val fallback: List<String>)

    private val data: Data by lazy { load() }

    /** Frequency-ranked words; the first has rank 0 and repeats keep their first position. */
    val words: List<String> get() = data.words

    val bigrams: Map<String, List<String>> get() = data.bigrams

    val fallbackNextWords: List<String> get() = data.fallback

    /** Normalized, ZWNJ-free form of every word: the prediction engine's set of them. */
    val normalizedNoZwnjSet: Set<String> get() = WordPredictionEngine.persianNoZwnjSet

    val rankMap: Map<String, Int> by lazy {
        val ranks = HashMap<String, Int>(words.size * 2)
        words.forEachIndexed { index, word -> ranks.putIfAbsent(WordPredictionEngine.normalizeWord(word), index) }
        ranks
    }

    /** The spelling written with ZWNJ, keyed by its form typed without it (e.g. میخوام → می‌خوام). */
    val orthographyAliases: Map<String, List<String>> by lazy {
        val aliases = HashMap<String, MutableList<String>>()
        for (word in words) {
            if ('\u200C' !in word) continue
            val key = noZwnj(WordPredictionEngine.normalizeWord(word))
            val list = aliases.getOrPut(key) { ArrayList(1) }
            if (word !in list) list.add(word)
        }
        aliases
    }

    /** Empty input is never standard. ZWNJ, Arabic letter forms and diacritics are ignored. */
    fun isStandardWord(word: String): Boolean {
        val key = noZwnj(WordPredictionEngine.normalizeWord(word))
        return key.isNotEmpty() && key in normalizedNoZwnjSet
    }

    private fun noZwnj(s: String): String = s.replace("\u200C", "")

    private fun load(): Data {
        val words = LinkedHashSet<String>(6000)
        val bigrams = HashMap<String, List<String>>()
        var fallback = emptyList<String>()
        // A missing resource is not an error: the dictionary is then empty.
        val input = PersianDictionary::class.java.classLoader?.getResourceAsStream("dict/fa_words.txt")
        input?.bufferedReader(Charsets.UTF_8)?.useLines { lines ->
            for (line in lines) {
                if (line.startsWith("#")) continue
                val word = line.substringBefore('\t').trim()
                val next = line.substringAfter('\t', "").split(' ').filter { it.isNotBlank() }
                if (word == "*") fallback = next
                if (word.length < 2) continue
                words.add(word)
                if (next.isNotEmpty()) {
                    bigrams[word] = next
                    bigrams.putIfAbsent(noZwnj(word), next)
                }
            }
        }
        return Data(words.toList(), bigrams, fallback)
    }
}
