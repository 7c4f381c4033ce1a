/*
 * Builds lazily indexed Persian and English word lists and uses them to produce typing
 * completions, spelling corrections and next-word predictions. Each dictionary word is normalized,
 * stripped of zero-width non-joiners and grouped by a folded first letter, and its list position
 * serves as its rank. getTypingSuggestions merges snippets, Persian aliases, learned words, prefix
 * matches and fuzzy corrections from spellCorrect, which ranks candidates with a weighted
 * Damerau-Levenshtein distance. predictNextWords combines learned follow-up words, bigram tables
 * and Persian fallbacks, and every suggestion list is cut to three entries.
 */
package com.caldefen.keyboard

import java.util.regex.Pattern
import kotlin.math.abs

object WordPredictionEngine {

    /**
     * Holds one word in three forms: original is what gets suggested, normalized is used for
     * prefix tests, and noZwnj is used for bucket keys, set membership and distance scoring; rank
     * is the list index, and learned words get 0.
     */
    data class IndexedWord(
        val original: String,
        val normalized: String,
        val noZwnj: String,
        val rank: Int
    )

    /**
     * Built on first access; rank equals the position in PersianDictionary.words, and spellCorrect
     * treats earlier positions as more common.
     */
    val persianIndexed: List<IndexedWord> by lazy {
        PersianDictionary.words
            .mapIndexed { index, word ->
                val normalized = normalizeWord(word)
                IndexedWord(word, normalized, stripZwnj(normalized), index)
            }
    }

    val persianNoZwnjSet: Set<String> by lazy {
        // Capacity is twice the word count, so with HashSet's default 0.75 load factor the set
        // never rehashes while filling.
        persianIndexed.mapTo(HashSet(persianIndexed.size * 2)) { it.noZwnj }
    }

    // Index by first character for faster prefix matching
    val persianPrefixBuckets: Map<Char, List<IndexedWord>> by lazy {
        val buckets = HashMap<Char, ArrayList<IndexedWord>>(64)
        for (word in persianIndexed) {
            val key = bucketKeyChar(word.noZwnj.firstOrNull())
            if (key != '\u0000') {
                buckets.getOrPut(key) { ArrayList() }.add(word)
            }
        }
        buckets
    }


    val englishIndexed: List<IndexedWord> by lazy {
        // English words go through the same normalization and indexing as Persian ones, so both
        // languages share the same lookup code.
        EnglishDictionary.INSTANCE.words
            .mapIndexed { index, word ->
                val normalized = normalizeWord(word)
                IndexedWord(word, normalized, stripZwnj(normalized), index)
            }
    }

    val englishNoZwnjSet: Set<String> by lazy {
        englishIndexed.mapTo(HashSet(englishIndexed.size * 2)) { it.noZwnj }
    }

    val englishPrefixBuckets: Map<Char, List<IndexedWord>> by lazy {
        val buckets = HashMap<Char, ArrayList<IndexedWord>>(64)
        for (word in englishIndexed) {
            val key = bucketKeyChar(word.noZwnj.firstOrNull())
            if (key != '\u0000') {
                buckets.getOrPut(key) { ArrayList() }.add(word)
            }
        }
        buckets
    }


    // ── TYPING SUGGESTIONS AND SPELL CORRECTION ──────────────────────────────────

    fun getTypingSuggestions(
        typedWord: String,
        isPersian: Boolean,
        prefs: PrefsManager,
        isPhoneInput: Boolean = false
    ): List<Pair<String, Boolean>> = getTypingSuggestions(
        typedWord = typedWord,
        isPersian = isPersian,
        learnedWords = prefs.getUserLearnedWords(),
        snippets = prefs.getTextSnippets(),
        isPhoneInput = isPhoneInput
    )

    /**
     * Reads learned words from prefs and delegates to the Set-based overload.
     */
    fun spellCorrect(word: String, isPersian: Boolean, prefs: PrefsManager): List<String> =
        spellCorrect(word = word, isPersian = isPersian, learnedWords = prefs.getUserLearnedWords())

    fun spellCorrect(word: String, isPersian: Boolean, learnedWords: Set<String>): List<String> {
        val clean = word.trim()
        val normalized = normalizeWord(clean)
        // A word shorter than two characters after normalization gets no corrections.
        if (normalized.length < 2) return emptyList()

        val stripped = stripZwnj(normalized)
        val results = LinkedHashSet<String>()

        // For Persian: check both exact normalized and ZWNJ-stripped alias forms
        if (isPersian) {
            // Aliases are added before any scored candidate, so they take the first slots; the
            // LinkedHashSet keeps the earliest position when a word arrives twice.
            PersianDictionary.orthographyAliases[normalized]?.forEach { if (it != clean) results += it }
            PersianDictionary.orthographyAliases[stripped]?.forEach { if (it != clean) results += it }
        }

        // Tight distance for short words (≤3 chars), wider for longer words
        val maxDistance = if (stripped.length <= 3) 12 else 22

        val dictWords = if (isPersian) persianIndexed else englishIndexed
        val scored = ArrayList<Pair<String, Int>>()

        // Lower scores are better. The length check is a cheap filter before the O(m·n) matrix.
        // Requiring d ≥ 1 drops candidates that equal the input once ZWNJ is removed.
        fun evaluateCandidate(original: String, candidateNoZwnj: String, learnedBonus: Int, freqPenalty: Int) {
            if (original == clean) return
            if (candidateNoZwnj.isEmpty()) return
            if (abs(candidateNoZwnj.length - stripped.length) > 2) return
            val d = damerauPersianDistance(stripped, candidateNoZwnj, isPersian)
            if (d in 1..maxDistance) {
                // Learned-word bonus plus frequency penalty for dictionary words
                scored.add(original to (d + learnedBonus + freqPenalty))
            }
        }

        // 1. Learned Words (Highest priority: Base bonus -3)
        learnedWords.forEach { lw ->
            val nw = normalizeWord(lw)
            // Learned words get a bonus of -3, so a learned word at distance 10 scores 7 and beats
            // a top dictionary word at distance 8.
            evaluateCandidate(lw, stripZwnj(nw), -3, 0)
        }

        // 2. Dictionary words (only the first 8000 entries are searched)
        val limit = minOf(dictWords.size, 8000)
        for (i in 0 until limit) {
            val iw = dictWords[i]
            // Words further down the list get a small penalty so common words win ties
            val freqPenalty = i / 1500
            evaluateCandidate(iw.original, iw.noZwnj, 0, freqPenalty)
        }

        if (scored.size > 1) {
            // sortWith is stable, so tied scores keep insertion order: learned words first, then
            // dictionary words by rank.
            scored.sortWith { a, b -> compareValues(a.second, b.second) }
        }

        // The cap counts aliases already in results, so scored words only fill the slots that are
        // left.
        for ((sug, _) in scored) {
            results.add(sug)
            if (results.size >= 3) break
        }
        return results.take(3)
    }

    /**
     * The Boolean in each pair marks a correction (an alias or fuzzy match) as opposed to a
     * completion; putIfAbsent keeps the first flag, so the order of the sources sets priority.
     */
    fun getTypingSuggestions(
        typedWord: String,
        isPersian: Boolean,
        learnedWords: Set<String>,
        snippets: List<TextSnippet> = emptyList(),
        isPhoneInput: Boolean = false
    ): List<Pair<String, Boolean>> {
        val typed = typedWord.trim()
        val normalizedTyped = normalizeWord(typed)
        // The empty check is on the trimmed text, so input made only of punctuation still matches
        // snippets before returning at the normalized-empty check.
        if (typed.isEmpty()) return emptyList()

        val strippedTyped = stripZwnj(normalizedTyped)
        val results = LinkedHashMap<String, Boolean>() // Value: isCorrection

        // 0. Snippets
        snippets.forEach {
            // Triggers match as a case-insensitive prefix of the raw trimmed text, not of its
            // normalized form.
            if (it.trigger.startsWith(typed, ignoreCase = true)) {
                results.putIfAbsent(it.expansion, false)
            }
            if (results.size >= 3) return results.entries.take(3).map { entry -> entry.key to entry.value }
        }

        // Mentions / Commands: prefix-only
        if (typed.startsWith("@") || typed.startsWith("/")) {
            // Mentions and commands get only snippet results; no dictionary or correction lookup
            // runs.
            return results.entries.take(3).map { entry -> entry.key to entry.value }
        }

        if (normalizedTyped.isEmpty()) {
            return results.entries.take(3).map { entry -> entry.key to entry.value }
        }

        // 1. Persian orthography aliases
        if (isPersian) {
            // The normalized form wins, and the ZWNJ-free form is tried only when it has no entry;
            // spellCorrect adds both.
            val aliases = PersianDictionary.orthographyAliases[normalizedTyped]
                ?: PersianDictionary.orthographyAliases[strippedTyped]
            aliases?.forEach { if (it != typed) results.putIfAbsent(it, true) }
        }

        // Learned words are normalized once here and reused for prefix matching and for the
        // isInDict test.
        val learnedIndexed = learnedWords.map { lw ->
            val nw = normalizeWord(lw)
            IndexedWord(lw, nw, stripZwnj(nw), 0)
        }

        // Prefix predictions from all sources (Prioritize User Learned Words)
        learnedIndexed.forEach {
            // Matching either form lets input typed without a ZWNJ still complete to the
            // ZWNJ-joined spelling.
            if (it.normalized.startsWith(normalizedTyped) || it.noZwnj.startsWith(strippedTyped)) {
                if (it.original != typed) results.putIfAbsent(it.original, false)
                if (results.size >= 3) return results.entries.take(3).map { entry -> entry.key to entry.value }
            }
        }

        val prefixBuckets = if (isPersian) persianPrefixBuckets else englishPrefixBuckets
        // When no bucket exists for the folded first letter, the whole list is scanned; either way
        // candidates come in rank order, so higher-ranked words fill the slots first.
        val primaryCandidates = prefixBuckets[bucketKeyChar(strippedTyped.firstOrNull())]
            ?: (if (isPersian) persianIndexed else englishIndexed)

        for (candidate in primaryCandidates) {
            if (candidate.normalized.startsWith(normalizedTyped) || candidate.noZwnj.startsWith(strippedTyped)) {
                if (candidate.original != typed) results.putIfAbsent(candidate.original, false)
                if (results.size >= 3) break
            }
        }

        // 3. Fuzzy Corrections (only if confidence check passes)
        // Phone inputs get a lower word-length threshold so short keyboard errors trigger fuzzy matching
        val fuzzyMinLen = if (isPhoneInput) 2 else 3
        // A two-letter word reaches fuzzy matching only for phone input; otherwise at least three
        // letters are needed.
        if (strippedTyped.length >= fuzzyMinLen) {
            val dictSet = if (isPersian) persianNoZwnjSet else englishNoZwnjSet
            val isInDict = dictSet.contains(strippedTyped) ||
                    learnedIndexed.any { it.normalized == normalizedTyped || it.noZwnj == strippedTyped }

            // Corrections run when the word is unknown, or when it is known but fewer than three
            // suggestions exist.
            if (!isInDict || results.size < 3) {
                val corrections = spellCorrect(typed, isPersian, learnedWords)
                // Interleave: top fuzzy corrections first (acts as 1st slot alternative)
                if (!isInDict && corrections.isNotEmpty()) {
                    // For an unknown word with corrections [A, B, C] and existing entries {P1,
                    // P2}, the result is A, B, P1; a correction that was already present as a
                    // completion is re-flagged true because it is inserted first.
                    val interleaved = LinkedHashMap<String, Boolean>()
                    // Place top 2 correction candidates at the front
                    corrections.take(2).forEach { interleaved[it] = true }
                    // Fill remaining slots with prefix predictions
                    results.forEach { (k, v) -> interleaved.putIfAbsent(k, v) }
                    // Fill rest with remaining corrections
                    corrections.forEach { interleaved.putIfAbsent(it, true) }
                    return interleaved.entries.take(3).map { it.key to it.value }
                }
                // For a known word, corrections only fill the slots left after the completions.
                for (correction in corrections) {
                    results.putIfAbsent(correction, true)
                    if (results.size >= 3) break
                }
            }
        }

        return results.entries.take(3).map { entry -> entry.key to entry.value }
    }

    // ── STRICT PERSIAN PHONETIC CORRECTION ──────────────────────────────────────
    // Substitutions between letters of the same group cost less than other substitutions
    private val persianPhoneticGroups = listOf(
        setOf('س', 'ص', 'ث'), // Seen, Sad, Theh
        setOf('ز', 'ذ', 'ض', 'ظ'), // Zain, Zal, Zad, Zah
        setOf('ت', 'ط'), // Teh, Tah
        setOf('ح', 'ه'), // Hah, Heh
        setOf('ق', 'غ'), // Qaf, Ghain
        setOf('ا', 'آ', 'أ', 'إ'), // Alefs
        setOf('ی', 'ئ', 'ي'), // Yeh, HamzaYeh
        setOf('ک', 'ك') // Kaf, ArabicKaf
    )

    private fun bucketKeyChar(ch: Char?): Char {
        val c = ch ?: return '\u0000'
        return when (c) {
            'أ', 'إ', 'آ' -> 'ا'
            'ي', 'ئ', 'ى' -> 'ی'
            'ك' -> 'ک'
            'ة', 'ۀ' -> 'ه'
            else -> c
        }
    }

    /**
     * Two letters are similar only when one of the groups contains both.
     */
    private fun arePhoneticallySimilar(c1: Char, c2: Char): Boolean {
        return persianPhoneticGroups.any { it.contains(c1) && it.contains(c2) }
    }

    // ── WEIGHTED DAMERAU-LEVENSHTEIN DISTANCE ───────────────────────────────────

    private fun damerauPersianDistance(s: String, t: String, isPersian: Boolean): Int {
        // d[i][j] is the cheapest cost of turning the first i characters of s into the first j of
        // t; costs are scaled so one full edit is 10, letting phonetic substitutions (4) and
        // transpositions (8) cost part of an edit.
        val m = s.length
        val n = t.length
        val d = Array(m + 1) { IntArray(n + 1) }

        // Insertions and deletions cost a full 10
        val costIns = 10
        val costDel = 10
        // Cost of substituting phonetically similar Persian letters
        val costSubPhonetic = 4

        // The first column and row price deleting or inserting whole prefixes, for example d[2][0]
        // = 20.
        for (i in 0..m) d[i][0] = i * costDel
        for (j in 0..n) d[0][j] = j * costIns

        for (i in 1..m) {
            val c1 = s[i - 1]
            for (j in 1..n) {
                val c2 = t[j - 1]
                val costSub = when {
                    c1 == c2 -> 0
                    // Phonetic discounts apply only in Persian mode, so English substitutions
                    // always cost 10.
                    isPersian && arePhoneticallySimilar(c1, c2) -> costSubPhonetic
                    else -> 10
                }

                d[i][j] = minOf(
                    d[i - 1][j] + costDel,
                    d[i][j - 1] + costIns,
                    d[i - 1][j - 1] + costSub
                )

                // Transposition (Swapping adjacent chars)
                if (i > 1 && j > 1 && s[i - 1] == t[j - 2] && s[i - 2] == t[j - 1]) {
                    // Swapping two adjacent letters costs 8 instead of the 20 that two
                    // substitutions would cost, so "ab" against "ba" gives 8.
                    d[i][j] = minOf(d[i][j], d[i - 2][j - 2] + 8)
                }
            }
        }
        // For "سلام" against "صلام" the result is 4, one phonetic substitution.
        return d[m][n]
    }

    // ── CURSOR WORD EXTRACTION ───────────────────────────────────────────────────

    fun extractWordAtCursor(before: String, after: String): CursorWordInfo {
        // Handle a mention or command prefix right before the cursor (e.g., "متن @")
        val lastTokenStart = before.indexOfLast { it.isWhitespace() }
        // The last token is the text after the final whitespace; for "متن @ab" with nothing after
        // the cursor, the whole "@ab" becomes the word.
        val lastToken = if (lastTokenStart != -1) before.substring(lastTokenStart + 1) else before
        if ((lastToken.startsWith("@") || lastToken.startsWith("/")) && (after.isEmpty() || after[0].isWhitespace())) {
            return CursorWordInfo(
                wordBefore = lastToken,
                wordAfter = "",
                fullWord = lastToken,
                trailingHasSpace = after.isNotEmpty() && after[0].isWhitespace()
            )
        }

        // indexOfLast gives -1 when every character is a word character, so start becomes 0 and
        // all of before is used.
        val start = before.indexOfLast { !isWordChar(it) } + 1
        val wordBefore = before.substring(start)

        val afterWordEnd = after.indexOfFirst { !isWordChar(it) }
        val wordAfter = if (afterWordEnd == -1) after else after.substring(0, afterWordEnd)

        val fullWord = wordBefore + wordAfter
        // True only when the character right after the word is whitespace; at the end of the text
        // it is false.
        val endsWithSpace = after.length > wordAfter.length &&
                after[wordAfter.length].isWhitespace()

        return CursorWordInfo(wordBefore, wordAfter, fullWord, endsWithSpace)
    }

    /**
     * ZWNJ and the apostrophe count as word characters, so ZWNJ-joined Persian words and "i'm"
     * stay one token.
     */
    fun isWordChar(c: Char): Boolean =
        c.isLetterOrDigit() || c == '\u200C' || c == '\''

    private fun stripZwnj(s: String): String = s.replace("\u200C", "")

    fun normalizeWord(raw: String): String {
        // Trims whitespace and then the listed punctuation from both ends, and folds Arabic yeh,
        // kaf, teh marbuta and heh-with-yeh into Persian forms; alef variants are not folded here.
        var word = raw.trim()
            .trim(',', '.', '،', '؛', '؟', '?', '!', ':', '«', '»', '(', ')', '"', '\'')
            .replace('ي', 'ی').replace('ك', 'ک')
            .replace('ة', 'ه').replace('ۀ', 'ه')
        // Removes the Arabic marks U+064B–U+065F and superscript alef U+0670, so vowelled and
        // plain spellings compare equal.
        word = Pattern.compile("[\\u064B-\\u065F\\u0670]").matcher(word).replaceAll("")
        return word.lowercase()
    }

    // ── NEXT-WORD PREDICTION ─────────────────────────────────────────────────────

    fun predictNextWords(
        previousWord: String,
        isPersian: Boolean,
        prefs: PrefsManager,
        store: UserDictionaryStore? = null
    ): List<String> {
        // Learned follow-ups come first, from store if one is given and otherwise from prefs, then
        // bigrams, then Persian fallbacks; the linked set keeps each word at its first position.
        val previous = previousWord.trim()
        val normalizedPrevious = normalizeWord(previous)
        if (normalizedPrevious.isEmpty()) return emptyList()

        val predictions = linkedSetOf<String>()
        
        fun addLearned(key: String) {
            if (store != null) {
                predictions += store.getNextWords(key)
            } else {
                predictions += prefs.getLearnedNextWords(key)
            }
        }

        // Looking up the raw lowercase, normalized and ZWNJ-free keys finds learned entries stored
        // under any of these forms.
        addLearned(previous.lowercase())
        if (normalizedPrevious != previous.lowercase()) {
            addLearned(normalizedPrevious)
        }
        val strippedPrevious = stripZwnj(normalizedPrevious)
        if (strippedPrevious != normalizedPrevious) {
            addLearned(strippedPrevious)
        }

        val bigrams = if (isPersian) PersianDictionary.bigrams else englishBigrams
        // Lowercasing lets "Hello" match the "hello" key in englishBigrams.
        bigrams[previous.lowercase()]?.let { predictions += it }
        bigrams[normalizedPrevious]?.let { predictions += it }
        if (strippedPrevious != normalizedPrevious) {
            bigrams[strippedPrevious]?.let { predictions += it }
        }

        // Fallbacks apply only to Persian, and a fallback equal to the previous word is skipped.
        if (predictions.size < 3 && isPersian) {
            for (fallback in PersianDictionary.fallbackNextWords) {
                if (fallback == normalizedPrevious) continue
                // add returns false for a duplicate, so only new words count toward the three.
                if (predictions.add(fallback) && predictions.size >= 3) break
            }
        }
        return predictions.take(3)
    }

    /**
     * Drops the correction flag and uses the non-phone fuzzy threshold.
     */
    fun predictPrefix(prefix: String, isPersian: Boolean, prefs: PrefsManager): List<String> =
        getTypingSuggestions(prefix, isPersian, prefs).map { it.first }

    /**
     * Keys are lowercase; values are returned as written, so multi-word phrases like "a lot" and a
     * capital "I" appear unchanged.
     */
    private val englishBigrams = mapOf(
        "hello" to listOf("how", "there", "everyone"),
        "hi" to listOf("there", "how", "everyone"),
        "hey" to listOf("how", "there", "man"),
        "how" to listOf("are", "is", "about"),
        "are" to listOf("you", "we", "they"),
        "thank" to listOf("you", "you!", "god"),
        "thanks" to listOf("a lot", "so much", "for"),
        "please" to listOf("let", "check", "send"),
        "sorry" to listOf("for", "about", "I"),
        "i" to listOf("am", "will", "think"),
        "i'm" to listOf("going", "sorry", "on"),
        "can" to listOf("you", "we", "I"),
        "could" to listOf("you", "we", "please"),
        "would" to listOf("you", "like", "be"),
        "let" to listOf("me", "us", "you"),
        "let's" to listOf("do", "go", "meet"),
        "see" to listOf("you", "what", "if"),
        "good" to listOf("morning", "night", "luck"),
        "have" to listOf("a", "to", "you"),
        "going" to listOf("to", "be", "home"),
        "want" to listOf("to", "some", "it"),
        "need" to listOf("to", "some", "help"),
        "what" to listOf("is", "are", "do"),
        "where" to listOf("are", "is", "do"),
        "when" to listOf("are", "is", "will"),
        "on" to listOf("my", "the", "it"),
        "in" to listOf("the", "a", "my"),
        "for" to listOf("the", "you", "your"),
        "with" to listOf("you", "the", "me"),
        "about" to listOf("the", "this", "it")
    )
}
