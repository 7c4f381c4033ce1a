package com.caldefen.keyboard

import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Emoji dataset and search engine.
 *
 * - Loads an emoji list from the classpath resource dict/emojis_telegram.tsv
 *   and groups it into the Persian-labelled categories used by the picker.
 * - Lazy-initialised on first use.
 * - Search works on normalised Persian text: per keyword we pick the best token match
 *   (exact > prefix > contains), falling back to the whole normalised keywords string,
 *   and combine keywords as AND.
 */
object EmojiData {

    data class IndexedEmoji(
        val item: EmojiItem,
        val normKeywords: String,
        val tokens: List<String>,
    )

    /** Skin-tone swatches as (modifier, label) pairs. An empty modifier keeps the default tone. */
    val SKIN_TONES: List<Pair<String, String>> = listOf(
        "" to "پیش\u200Cفرض",
        "\uD83C\uDFFB" to "روشن",
        "\uD83C\uDFFC" to "روشن-متوسط",
        "\uD83C\uDFFD" to "متوسط",
        "\uD83C\uDFFE" to "تیره-متوسط",
        "\uD83C\uDFFF" to "تیره",
    )

    // Zero-width joiner and variation selector-16 code points.
    private val ZWJ_CP = 0x200D
    private val VS16_CP = 0xFE0F

    /** ARGB swatch colour per skin-tone modifier. */
    val SKIN_TONE_COLORS: Map<String, Int> = mapOf(
        "" to 0xFFFFC83D.toInt(),
        "\uD83C\uDFFB" to 0xFFFADCBF.toInt(),
        "\uD83C\uDFFC" to 0xFFE4B990.toInt(),
        "\uD83C\uDFFD" to 0xFFC68B59.toInt(),
        "\uD83C\uDFFE" to 0xFF8D5524.toInt(),
        "\uD83C\uDFFF" to 0xFF4A2B11.toInt(),
    )

    /** Category id, icon and Persian label, in display order. */
    private val CATEGORY_META: List<Triple<String, String, String>> = listOf(
        Triple("smileys", "\uD83D\uDE00", "احساسات و قلب"),
        Triple("people", "\uD83D\uDC4B", "دست و افراد"),
        Triple("animals", "\uD83D\uDC3B", "حیوانات و طبیعت"),
        Triple("food", "\uD83C\uDF54", "غذا و نوشیدنی"),
        Triple("travel", "\u2708\uFE0F", "سفر و مکان‌ها"),
        Triple("activities", "\u26BD", "ورزش و سرگرمی"),
        Triple("objects", "\uD83D\uDCA1", "اشیا و ابزار"),
        Triple("symbols", "\uD83D\uDD23", "نمادها و علائم"),
        Triple("flags", "\uD83C\uDFC1", "پرچم\u200Cها"),
    )

    val categories: List<EmojiCategory> by lazy { loadCategories() }

    val allItems: List<EmojiItem> by lazy {
        val all = mutableListOf<EmojiItem>()
        for (cat in categories) {
            all.addAll(cat.items)
        }
        // De-dup by emoji string.
        val seen = HashSet<String>()
        all.filter { seen.add(it.emoji) }
    }

    val searchIndex: List<IndexedEmoji> by lazy {
        allItems.map { item ->
            val norm = normalizeForSearch(item.keywords)
            val tokens = norm.split(' ').filter { it.isNotEmpty() }
            IndexedEmoji(item, norm, tokens)
        }
    }

    /**
     * Apply skin-tone [modifier] to [base]. Only modifies the FIRST emoji base that
     * accepts a modifier (ZWJ sequences with two or more person bases get skin on every
     * person base). Built from scalar VALUES: the skin modifier goes right after the
     * base, replacing a VS16 that directly follows it; other scalars are preserved —
     * any existing modifier is discarded so the choice never stacks.
     */
    fun applySkinTone(base: String, modifier: String): String {
        if (modifier.isEmpty()) return base
        val cps = base.codePoints().toArray()
        val stripped = cps.filterNot { isSkinModifierCp(it) }
        if (stripped.isEmpty()) return base
        // ZWJ sequences with two or more person bases get the modifier on each of them.
        val multi = stripped.count { isPersonMultiBase(it) } >= 2 && ZWJ_CP in stripped
        val sb = StringBuilder()
        if (multi) {
            var i = 0
            while (i < stripped.size) {
                val cp = stripped[i]
                sb.appendCodePoint(cp)
                if (isPersonMultiBase(cp)) {
                    if (i + 1 < stripped.size && stripped[i + 1] == VS16_CP) i++
                    sb.append(modifier)
                }
                i++
            }
            return sb.toString()
        }
        val idx = stripped.indexOfFirst { isModifierBase(it) }
        if (idx < 0) return base
        for (i in 0..idx) sb.appendCodePoint(stripped[i])
        var next = idx + 1
        if (next < stripped.size && stripped[next] == VS16_CP) next++
        sb.append(modifier)
        for (i in next until stripped.size) sb.appendCodePoint(stripped[i])
        return sb.toString()
    }

    private fun isModifierBase(cp: Int): Boolean =
        cp == 0x261D || cp == 0x26F9 ||
            (0x270A..0x270D).contains(cp) || cp == 0x1F385 ||
            (0x1F3C2..0x1F3C4).contains(cp) || cp == 0x1F3C7 ||
            (0x1F3CA..0x1F3CC).contains(cp) ||
            (0x1F442..0x1F443).contains(cp) || (0x1F446..0x1F450).contains(cp) ||
            cp == 0x1F466 || cp == 0x1F467 || cp == 0x1F468 || cp == 0x1F469 ||
            (0x1F46E..0x1F478).contains(cp) ||
            cp == 0x1F47C || cp == 0x1F481 ||
            (0x1F482..0x1F483).contains(cp) || (0x1F485..0x1F487).contains(cp) ||
            cp == 0x1F4AA || (0x1F574..0x1F575).contains(cp) ||
            cp == 0x1F57A || cp == 0x1F590 ||
            (0x1F595..0x1F596).contains(cp) || (0x1F645..0x1F647).contains(cp) ||
            (0x1F64B..0x1F64F).contains(cp) || cp == 0x1F6A3 ||
            (0x1F6B4..0x1F6B6).contains(cp) || cp == 0x1F6C0 ||
            cp == 0x1F6CC || (0x1F90C..0x1F90F).contains(cp) ||
            (0x1F918..0x1F91F).contains(cp) || cp == 0x1F926 ||
            (0x1F930..0x1F939).contains(cp) || (0x1F93C..0x1F93E).contains(cp) ||
            (0x1F9B5..0x1F9B6).contains(cp) ||
            cp == 0x1F9B8 || cp == 0x1F9B9 ||
            cp == 0x1F9BB ||
            (0x1F9CD..0x1F9CF).contains(cp) ||
            (0x1F9D1..0x1F9DD).contains(cp) || (0x1FAC3..0x1FAC5).contains(cp) ||
            (0x1FAF0..0x1FAF8).contains(cp)

    /** Person bases that each receive the modifier inside multi-person ZWJ sequences. */
    private fun isPersonMultiBase(cp: Int): Boolean =
        cp == 0x1F468 || cp == 0x1F469 || cp == 0x1F9D1

    /** Fitzpatrick skin-tone modifiers U+1F3FB..U+1F3FF. */
    private fun isSkinModifierCp(cp: Int): Boolean = cp in 0x1F3FB..0x1F3FF

    // ── Asset loading ────────────────────────────────────────────────────

    /** Hard-coded fallback so the picker is never empty if the resource is missing. */
    private fun fallbackCategories(): List<EmojiCategory> = listOf(
        EmojiCategory(
            "smileys", "\uD83D\uDE00", "احساسات و قلب", listOf(
                EmojiItem("\uD83D\uDE04", "خنده لبخند smile grin happy"),
                EmojiItem("\uD83D\uDE02", ""),
                EmojiItem("\uD83D\uDE0D", "عاشق قلب love heart eyes"),
                EmojiItem("\u2764\uFE0F", "قلب قرمز عشق love red heart"),
                EmojiItem("\uD83D\uDD25", "آتش خفن fire hot"),
                EmojiItem("\uD83D\uDC4D", "لایک خوب thumbs up", true),
                EmojiItem("\uD83D\uDC4B", "سلام دست wave", true),
            )
        )
    )

    /** Loads dict/emojis_telegram.tsv and groups it into the labelled categories,
     *  in CATEGORY_META order; empty categories are left out. */
    private fun loadCategories(): List<EmojiCategory> {
        // Pre-seed in CATEGORY_META order; lines with an unknown category id are ignored.
        val seeded = LinkedHashMap<String, MutableList<EmojiItem>>()
        for ((id, _, _) in CATEGORY_META) seeded[id] = mutableListOf()

        try {
            val stream = EmojiData::class.java.classLoader
                ?.getResourceAsStream("dict/emojis_telegram.tsv")
            if (stream != null) {
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader ->
                    reader.forEachLine { line -> parseEmojiLine(seeded, line) }
                }
            }
        } catch (_: Exception) {
            // resource unreadable -> fall back below
        }

        val result = CATEGORY_META.mapNotNull { (id, icon, label) ->
            val items = seeded[id] ?: emptyList()
            if (items.isEmpty()) null else EmojiCategory(id, icon, label, items)
        }
        return result.ifEmpty { fallbackCategories() }
    }

    /** Adds one tab-separated line (category id, emoji, skin-tone flag "1", keywords) to its seeded category. */
    @JvmStatic
    fun parseEmojiLine(seeded: LinkedHashMap<String, MutableList<EmojiItem>>, line: String) {
        if (line.isBlank()) return
        if (line.startsWith("#")) return // header
        val parts = line.split('\t', limit = 4)
        if (parts.size < 4) return
        val categoryId = parts[0]
        val emoji = parts[1]
        val supportsSkinTone = parts[2] == "1"
        val keywords = parts[3]
        seeded[categoryId]?.add(EmojiItem(emoji, keywords, supportsSkinTone))
    }

    /**
     * Normalise Persian text for search.
     * ي, ى and ئ -> ی; ك (Arabic) -> ک; alef variants -> ا.
     * ة and ۀ -> ه. Strip Arabic diacritics (U+064B..U+065F, U+0670),
     * zero-width joiners (\u200C \u200D), and VS16 (\uFE0F).
     */
    internal fun normalizeForSearch(input: String): String {
        if (input.isEmpty()) return ""
        val sb = StringBuilder(input.length)
        for (chRaw in input.lowercase()) {
            when (chRaw) {
                // Arabic ya -> Persian ya
                'ي', 'ى', 'ئ' -> sb.append('ی')
                // Arabic kaf -> Persian kaf
                'ك' -> sb.append('ک')
                // alef variants -> alef
                'أ', 'إ', 'آ', 'ٱ' -> sb.append('ا')
                // taa marbuta / ha variants -> ha
                'ة', 'ۀ' -> sb.append('ه')
                // strip zero-width and joiners
                '\u200C', '\u200D', '\uFE0F' -> { /* drop */ }
                // strip Arabic diacritics U+064B..U+065F and superscript alef U+0670
                in '\u064B'..'\u065F', '\u0670' -> { /* drop */ }
                else -> sb.append(chRaw)
            }
        }
        return sb.toString().trim()
    }

    /**
     * Search. Query is split into keywords; each keyword matches if ANY token equals,
     * starts with or contains it, OR the whole normalised keywords string contains it.
     * All keywords must match (AND). Empty query -> all items.
     * An emoji whose characters contain the raw trimmed query scores 0. Otherwise the
     * score is the BEST field achieved by any keyword: an exact token (0) beats a token
     * prefix (1) which beats a token substring (2) which beats only a whole-string
     * fallback match (3).
     */
    fun search(query: String): List<EmojiItem> {
        val normalizedQuery = normalizeForSearch(query)
        if (normalizedQuery.isEmpty()) {
            return allItems
        }
        val kws = normalizedQuery.split(' ').filter { it.isNotEmpty() }
        // Literal (unnormalised) query matched as a substring of the raw emoji characters.
        val literalQuery = query.trim()

        val scored = mutableListOf<Pair<Int, EmojiItem>>()

        for (entry in searchIndex) {
            if (entry.item.emoji.contains(literalQuery)) {
                scored.add(0 to entry.item)
                continue
            }
            var score = 3
            var ok = true
            for (kw in kws) {
                var best = Int.MAX_VALUE
                for (tok in entry.tokens) {
                    when {
                        tok == kw -> { best = minOf(best, 0); break }
                        tok.startsWith(kw) -> best = minOf(best, 1)
                        tok.contains(kw) -> best = minOf(best, 2)
                    }
                }
                if (best == Int.MAX_VALUE) {
                    // Token misses, but the whole normalised keywords
                    // string may still carry the keyword.
                    if (entry.normKeywords.contains(kw)) best = 3 else { ok = false; break }
                }
                score = minOf(score, best)
            }
            if (ok) scored.add(score to entry.item)
        }
        // Stable sort keeps index order within the same score.
        return scored.sortedBy { it.first }.map { it.second }
    }
}
