package com.caldefen.keyboard

import android.graphics.PointF
import android.graphics.RectF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs 3-8 of the spec over the shipped dict/ data, called the way the keyboard service calls them. */
@RunWith(RobolectricTestRunner::class)
class DictionaryJobsTest {

    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun englishCompletionAndNextWord() {
        // "hel" is no word, so the two nearest corrections go before the completions.
        val typed = WordPredictionEngine.getTypingSuggestions("hel", false, emptySet(), emptyList(), false)
        assertEquals(listOf("he" to true, "her" to true, "help" to false), typed)
        val next = WordPredictionEngine.predictNextWords("good", false, PrefsManager(context), UserDictionaryStore(context))
        assertEquals(listOf("morning", "night", "luck"), next)
    }

    @Test
    fun persianCompletionOffersZwnjSpelling() {
        assertEquals("می‌خوام", WordPredictionEngine.getTypingSuggestions("میخوا", true, emptySet()).first().first)
        // Typed whole without the half-space, the ZWNJ spelling comes first as a correction.
        assertEquals("می‌خوام" to true, WordPredictionEngine.getTypingSuggestions("میخوام", true, emptySet()).first())
        assertEquals(listOf("برم", "بدونم", "بگم"), WordPredictionEngine.predictNextWords("میخوام", true, PrefsManager(context)))
        assertTrue(PersianDictionary.isStandardWord("كتاب"))
    }

    @Test
    fun spellingCorrection() {
        assertEquals("tomorrow" to true, WordPredictionEngine.getTypingSuggestions("tomorow", false, emptySet()).first())
    }

    @Test
    fun gestureSwipeDecodesHello() {
        // Gboard English letter rows, 100x150 px keys; the second row is offset by half a key,
        // the third by shift's 1.5 keys.
        val boxes = listOf("qwertyuiop" to 0f, "asdfghjkl" to 50f, "zxcvbnm" to 150f).flatMapIndexed { row, (keys, x0) ->
            keys.mapIndexed { i, c -> KeyHitBox(c.toString(), RectF(x0 + i * 100, row * 150f, x0 + i * 100 + 100, row * 150f + 150)) }
        }
        fun centre(c: Char) = boxes.first { it.char == c.toString() }.let { PointF(it.cx, it.cy) }
        val path = "helo".map(::centre).zipWithNext { a, b -> listOf(a, PointF((a.x + b.x) / 2, (a.y + b.y) / 2)) }.flatten() + centre('o')
        assertEquals(listOf("hello", "help"), GestureTypingEngine.decode(path, boxes, false).take(2))
        // A learned word keeps its own spelling, capitals included.
        assertEquals("Hello", GestureTypingEngine.decode(path, boxes, false, setOf("Hello")).first())
    }

    @Test
    fun emojiSearchByPersianAndEnglishKeyword() {
        assertEquals("🔥", EmojiData.search("آتش").first().emoji)
        // Exact token matches keep the panel's order: the fire engine (travel) comes before the fire.
        assertEquals(listOf("🚒", "🔥"), EmojiData.search("fire").take(2).map { it.emoji })
        assertTrue(EmojiData.search("قلب").any { it.emoji == "❤️" })
        assertEquals(listOf("smileys", "people", "animals", "food", "travel", "activities", "objects", "symbols", "flags"), EmojiData.categories.map { it.id })
    }

    @Test
    fun learnedWordPromotedAfterTwoUses() {
        val store = UserDictionaryStore(context)
        store.recordTypedWord("VKey")
        assertEquals(emptySet<String>(), store.getLearnedWords())
        store.recordTypedWord("VKey")
        assertEquals(setOf("VKey"), store.getLearnedWords())
        assertEquals("VKey" to false, WordPredictionEngine.getTypingSuggestions("VK", false, store.getLearnedWords()).first())
    }

    @Test
    fun snippetOfferedForItsTrigger() {
        val prefs = PrefsManager(context)
        prefs.addOrUpdateSnippet("addr", "Tehran, Valiasr St. 12")
        val chips = WordPredictionEngine.getTypingSuggestions("ad", false, UserDictionaryStore(context).getLearnedWords(), prefs.getTextSnippets())
        assertEquals("Tehran, Valiasr St. 12" to false, chips.first())
    }
}
