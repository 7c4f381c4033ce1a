/*
 * Turns a swipe path drawn over key rectangles into at most five word suggestions. decode copies
 * the Android points and hit boxes into plain types and hands them to decodePoints. decodePoints
 * snaps points to keys and gathers letters near both ends of the path. It then takes candidate
 * words from dictionary buckets keyed by canonical first and last letters, plus any extra words.
 * Each candidate's key-centre template is resampled and compared point by point with the resampled
 * path, then adjusted by bonuses and penalties, and the lowest scores win. Each language's bucket
 * map is built once, on first use.
 */
package com.caldefen.keyboard

import android.graphics.PointF
import kotlin.math.abs
import kotlin.math.hypot

object GestureTypingEngine {

    /**
     * The traced path and every word template are resampled to this many points, so the per-index
     * distance loop compares lists of equal length.
     */
    private const val SAMPLE_COUNT = 16

    /**
     * The map is built from the whole dictionary on first access, so the first decode in each
     * language pays that cost.
     */
    val persianBuckets: Map<Pair<Char, Char>, List<DictEntry>> by lazy {
        buildBuckets(PersianDictionary.words)
    }
    val englishBuckets: Map<Pair<Char, Char>, List<DictEntry>> by lazy {
        buildBuckets(EnglishDictionary.INSTANCE.words)
    }

    /**
     * Groups words by the canonical first and last character, skipping words shorter than two
     * canonical characters. Each bucket keeps dictionary order, so the 90-entry cap in
     * decodePoints keeps the earliest entries.
     */
    private fun buildBuckets(list: List<String>): HashMap<Pair<Char, Char>, ArrayList<DictEntry>> {
        val map = HashMap<Pair<Char, Char>, ArrayList<DictEntry>>(1024)
        list.forEachIndexed { index, w ->
            val clean = canonicalSwipeString(w)
            if (clean.length >= 2) {
                val key = clean.first() to clean.last()
                // Later dictionary entries get a small, log-scaled rank penalty.
                val rankPenalty = (kotlin.math.ln(index + 2.0) * 1.9).toFloat()
                map.getOrPut(key) { ArrayList() }.add(DictEntry(w, clean, rankPenalty))
            }
        }
        return map
    }

    /**
     * Returns empty for fewer than three points or no keys, before copying each RectF's edges into
     * a SwipeKeyBox.
     */
    fun decode(
        path: List<PointF>,
        keyBoxes: List<KeyHitBox>,
        isPersian: Boolean,
        extraWords: Set<String> = emptySet(),
    ): List<String> {
        if (path.size < 3 || keyBoxes.isEmpty()) return emptyList()
        val normalizedPath = path.map { SwipePoint(it.x, it.y) }
        val normalizedKeys = keyBoxes.map { SwipeKeyBox(it.char, it.rect.left, it.rect.top, it.rect.right, it.rect.bottom) }
        return decodePoints(normalizedPath, normalizedKeys, isPersian, extraWords)
    }

    fun decodePoints(
        path: List<SwipePoint>,
        keyBoxes: List<SwipeKeyBox>,
        isPersian: Boolean,
        extraWords: Set<String> = emptySet(),
    ): List<String> {
        if (path.size < 3 || keyBoxes.isEmpty()) return emptyList()

        // Registers each box under both its lowercase and its canonical first character;
        // putIfAbsent lets the earliest box win when characters collide.
        val keyMap = HashMap<Char, SwipeKeyBox>(keyBoxes.size * 2)
        keyBoxes.forEach { key ->
            key.char.lowercase().firstOrNull()?.let { keyMap.putIfAbsent(it, key) }
            canonicalSwipeString(key.char).firstOrNull()?.let { keyMap.putIfAbsent(it, key) }
        }

        val startKey = nearestKey(path.first(), keyBoxes) ?: return emptyList()
        val endKey = nearestKey(path.last(), keyBoxes) ?: return emptyList()
        val startLetter = canonicalSwipeString(startKey.char).firstOrNull() ?: return emptyList()
        val endLetter = canonicalSwipeString(endKey.char).firstOrNull() ?: return emptyList()
        // Snaps every raw point to its nearest key and collapses consecutive repeats, so points
        // over h,h,e,l,l,o give [h,e,l,o].
        val traceLetters = path.mapNotNull { point ->
            nearestKey(point, keyBoxes)?.let { canonicalSwipeString(it.char).firstOrNull() }
        }.fold(mutableListOf<Char>()) { acc, letter ->
            if (acc.isEmpty() || acc.last() != letter) acc.add(letter)
            acc
        }
        // A path that never leaves one key yields no suggestions.
        if (traceLetters.size < 2) return emptyList()

        // Build candidate sets of letters around the start/end points.
        val endpointRadius = (startKey.width * 1.65f)
        // The start key's width sets one radius for both endpoints and for the later distance
        // filter; for example, a 100-px key gives 165 px.
        val startCandidates = collectNearbyChars(path.first(), keyBoxes, endpointRadius)
        val endCandidates = collectNearbyChars(path.last(), keyBoxes, endpointRadius)
        if (startCandidates.isEmpty() || endCandidates.isEmpty()) return emptyList()

        // Resampled once here and reused for every candidate.
        val targetPath = resample(path, SAMPLE_COUNT)
        val buckets = if (isPersian) persianBuckets else englishBuckets

        val candidates = ArrayList<DictEntry>(512)
        val seen = HashSet<String>(512)

        // Extra words come first and get a fixed -8 penalty, below any positive dictionary
        // penalty. Because seen tracks the original spelling, a word also found in the dictionary
        // keeps this entry.
        extraWords.forEach { word ->
            val clean = canonicalSwipeString(word)
            if (clean.length >= 2 &&
                clean.first() in startCandidates &&
                clean.last() in endCandidates &&
                seen.add(word)
            ) {
                candidates.add(DictEntry(word, clean, -8.0f))
            }
        }

        // Each start/end letter pair reads up to 90 entries from its bucket, so 3 start and 3 end
        // letters scan at most 810 entries.
        startCandidates.forEach { start ->
            endCandidates.forEach { end ->
                val bucket = buckets[start to end] ?: return@forEach
                val limit = minOf(bucket.size, 90)
                for (i in 0 until limit) {
                    val candidate = bucket[i]
                    if (seen.add(candidate.original)) {
                        candidates.add(candidate)
                    }
                }
            }
        }

        // Lower score is better: path distance to the word's key template, minus endpoint
        // and letter-order bonuses, plus length mismatch and dictionary rank penalties.
        val scored = candidates.mapNotNull { candidate ->
            val word = candidate.clean
            // Words whose end letters have no key on this layout are dropped.
            val firstKey = keyMap[word.first()] ?: return@mapNotNull null
            val lastKey = keyMap[word.last()] ?: return@mapNotNull null

            val startDist = hypot((path.first().x - firstKey.cx).toDouble(), (path.first().y - firstKey.cy).toDouble()).toFloat()
            val endDist = hypot((path.last().x - lastKey.cx).toDouble(), (path.last().y - lastKey.cy).toDouble()).toFloat()
            // Both path endpoints must lie within the radius of the word's first and last key
            // centres.
            if (startDist > endpointRadius || endDist > endpointRadius) return@mapNotNull null

            val templatePath = word.mapNotNull { ch ->
                keyMap[ch]?.let { SwipePoint(it.cx, it.cy) }
            }
            // A word with any letter missing from the layout is dropped.
            if (templatePath.size != word.length) return@mapNotNull null

            val wordPath = resample(templatePath, SAMPLE_COUNT)
            var pathScore = 0f
            for (i in wordPath.indices) {
                pathScore += hypot(
                    (targetPath[i].x - wordPath[i].x).toDouble(),
                    (targetPath[i].y - wordPath[i].y).toDouble(),
                ).toFloat()
            }
            // Turns the summed distance into the mean distance per sample.
            pathScore /= targetPath.size

            // The ratio falls in 0..1, so multiplied by 36 it can lower the score by up to 36.
            val orderScore = orderedMatchRatio(word, traceLetters)
            val startBonus = if (word.firstOrNull() == startLetter) -18f else 0f
            val endBonus = if (word.lastOrNull() == endLetter) -18f else 0f
            // Example: a 5-letter word with a 4-letter trace, both end letters matched, pathScore
            // 20, orderScore 1 and rank 1.32 gives 2.5 + (-36 + 20 - 36) + 1.32 = -48.18.
            val totalScore = abs(word.length - traceLetters.size) * 2.5f + (startBonus + endBonus + pathScore - orderScore * 36f) + candidate.rankPenalty

            // The template used the canonical form; the suggestion is the word as the dictionary spells it.
            candidate.original to totalScore
        }.sortedBy { it.second }

        // sortedBy is stable, so tied scores keep candidate order: extra words first, then bucket
        // order.
        val finalWords = scored
            .take(5)
            .map { it.first }

        if (finalWords.isNotEmpty()) return finalWords

        // Fall back to the traced letters themselves when they form a plausible word length.
        val traced = traceLetters.joinToString("")
        // traced has at least two letters because of the earlier guard, so only its upper bound of
        // 12 letters can reject it here.
        return if (traced.length in 2..12) listOf(traced) else emptyList()
    }

    /**
     * Collects the canonical first character of each key whose centre is within maxDist; the
     * LinkedHashSet removes duplicates and keeps key-list order.
     */
    private fun collectNearbyChars(point: SwipePoint, keyBoxes: List<SwipeKeyBox>, maxDist: Float): Set<Char> {
        val result = LinkedHashSet<Char>(8)
        keyBoxes.forEach { key ->
            val d = hypot((point.x - key.cx).toDouble(), (point.y - key.cy).toDouble()).toFloat()
            if (d <= maxDist) {
                canonicalSwipeString(key.char).firstOrNull()?.let { result.add(it) }
            }
        }
        return result
    }

    /**
     * The first key whose rectangle contains the point wins at once. Otherwise the closest centre
     * wins, and the strict comparison gives ties to the earlier key.
     */
    private fun nearestKey(point: SwipePoint, keyBoxes: List<SwipeKeyBox>): SwipeKeyBox? {
        var best: SwipeKeyBox? = null
        var bestDist = Float.MAX_VALUE
        for (key in keyBoxes) {
            if (key.contains(point.x, point.y)) return key
            val d = hypot((point.x - key.cx).toDouble(), (point.y - key.cy).toDouble()).toFloat()
            if (d < bestDist) {
                bestDist = d
                best = key
            }
        }
        return best
    }

    /**
     * Greedily matches word letters in order against the trace. searchFrom stays on the found
     * index, so one trace letter can match repeated word letters: "book" against [b,o,k] scores
     * 4/4. Unmatched letters do not move the search.
     */
    private fun orderedMatchRatio(word: String, letters: List<Char>): Float {
        var matched = 0
        var searchFrom = 0
        for (ch in word) {
            var found = -1
            for (index in searchFrom until letters.size) {
                if (letters[index] == ch) {
                    found = index
                    break
                }
            }
            if (found >= 0) {
                matched++
                searchFrom = found
            }
        }
        return matched.toFloat() / word.length.coerceAtLeast(1)
    }

    /**
     * Walks the segments and emits a point whenever the distance covered reaches interval =
     * pathLen / (count - 1). For example, a 150-px path with count 16 gives one point every 10 px.
     */
    private fun resample(points: List<SwipePoint>, count: Int): List<SwipePoint> {
        // An empty list becomes count origin points, and a single point is repeated.
        if (points.size <= 1) return List(count) { points.firstOrNull() ?: SwipePoint(0f, 0f) }
        var pathLen = 0f
        for (i in 1 until points.size) {
            pathLen += hypot((points[i].x - points[i - 1].x).toDouble(), (points[i].y - points[i - 1].y).toDouble()).toFloat()
        }
        if (pathLen < 1f) return List(count) { points.first() }

        val interval = pathLen / (count - 1)
        val result = ArrayList<SwipePoint>(count)
        result.add(SwipePoint(points.first().x, points.first().y))

        var distAccum = 0f
        var prev = points[0]
        var i = 1
        while (i < points.size && result.size < count) {
            val curr = points[i]
            val d = hypot((curr.x - prev.x).toDouble(), (curr.y - prev.y).toDouble()).toFloat()
            // After inserting, prev becomes the new point and the same segment is retried without
            // advancing i, so a long segment yields several points. The d > 0 check prevents
            // division by zero on repeated points.
            if (distAccum + d >= interval && d > 0f) {
                val t = (interval - distAccum) / d
                result.add(SwipePoint(prev.x + (curr.x - prev.x) * t, prev.y + (curr.y - prev.y) * t))
                prev = result.last()
                distAccum = 0f
                continue
            }
            distAccum += d
            prev = curr
            i++
        }
        // Pads with the last input point when float rounding leaves the result short.
        while (result.size < count) result.add(SwipePoint(points.last().x, points.last().y))
        return result
    }

    /**
     * Lowercases the text, folds several Arabic letter variants onto single letters, and drops the
     * zero-width non-joiner and diacritics. The result can be shorter than the input, which is why
     * length checks use the canonical form.
     */
    private fun canonicalSwipeString(input: String): String {
        val normalized = input.lowercase()
        val sb = StringBuilder(normalized.length)
        normalized.forEach { ch ->
            when (ch) {
                'ك' -> sb.append('ک')
                'ى', 'ي', 'ئ' -> sb.append('ی')
                'ة' -> sb.append('ه')
                'ؤ' -> sb.append('و')
                'أ', 'إ', 'آ', 'ٱ' -> sb.append('ا')
                '\u200C' -> { /* ignore ZWNJ */ }
                'َ', 'ِ', 'ُ', 'ً', 'ٍ', 'ٌ', 'ّ', 'ْ' -> { /* drop diacritics */ }
                else -> sb.append(ch)
            }
        }
        return sb.toString()
    }

    /**
     * clean drives bucketing and templates, and original is what gets suggested. rankPenalty is
     * added to the score, where lower is better.
     */
    data class DictEntry(val original: String, val clean: String, val rankPenalty: Float)
}
