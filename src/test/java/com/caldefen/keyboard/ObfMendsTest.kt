/*
 * Checks rules held outside the keyboard views: EmojiData's skin tone handling and line parsing,
 * the key flags and long-press alternates from KeyboardLayouts, and a failover result from
 * AiApiClient as PrefsManager applies it. The first three tests call functions on fixed input. The
 * last runs a failover lambda in runBlocking, then lets prefs switch the saved model.
 */
package com.caldefen.keyboard

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Rules that the issue-4 mends join again: emoji data, layout key flags, failover metadata. */
@RunWith(RobolectricTestRunner::class)
class ObfMendsTest {
    @Test
    fun skinToneModifierReplacesTheVariationSelector() {
        // Tone index 1. SKIN_TONE_COLORS is keyed by the same tone string.
        val light = EmojiData.SKIN_TONES[1].first
        // In the expected output, the tone's surrogate pair follows the base directly, with no
        // selector left between them.
        assertEquals("\u270C\uD83C\uDFFB", EmojiData.applySkinTone("\u270C\uFE0F", light))
        assertEquals(0xFFFADCBF.toInt(), EmojiData.SKIN_TONE_COLORS[light])
        // Each person of a ZWJ couple gets the tone, and an earlier tone never stacks.
        val dark = EmojiData.SKIN_TONES[5].first
        // The input already carries tone 1 on the first person. The output has only tone 5, on
        // both people.
        assertEquals(
            "\uD83D\uDC68\uD83C\uDFFF\u200D\uD83D\uDC69\uD83C\uDFFF",
            EmojiData.applySkinTone("\uD83D\uDC68\uD83C\uDFFB\u200D\uD83D\uDC69", dark),
        )
    }

    @Test
    fun dataLineIsParsedIntoItsCategory() {
        val seeded = linkedMapOf<String, MutableList<EmojiItem>>("food" to mutableListOf())
        // A line starting with # adds nothing.
        EmojiData.parseEmojiLine(seeded, "# category\temoji\tskin\tkeywords")
        // Fields are split on tabs: category, emoji, skin flag, keywords. Any tab after the fourth
        // field stays inside the keywords, and skin 0 parses as false.
        EmojiData.parseEmojiLine(seeded, "food\t\uD83C\uDF55\t0\tپیتزا pizza\tslice")
        // "people" is not a key of the seeded map, and the key list stays [food], so this line
        // adds no category.
        EmojiData.parseEmojiLine(seeded, "people\t\uD83D\uDC4D\t1\tlike")
        // A line with only two fields adds nothing to "food".
        EmojiData.parseEmojiLine(seeded, "food\t\uD83C\uDF54")
        assertEquals(listOf(EmojiItem("\uD83C\uDF55", "پیتزا pizza\tslice", false)), seeded["food"])
        assertEquals(listOf("food"), seeded.keys.toList())
    }

    @Test
    fun persianBottomRowCarriesKeyFlagsAndLongPressOutputs() {
        // last() takes the bottom row of the Persian rows for GBOARD.
        val bottom = KeyboardLayouts.rowsFor(KeyboardMode.PERSIAN, true, KeyboardLayoutStyle.GBOARD).last()
        val dot = bottom.first { it.label == "." }
        assertEquals("◌\u064b", dot.longPressOutput)
        assertTrue(dot.wide && !dot.accent)
        val enter = bottom.first { it.type == KeyType.ENTER }
        assertTrue(enter.accent && enter.wide)
        assertFalse(bottom.first { it.type == KeyType.SPACE }.wide)
        // Samsung's "." popup shows dotted-circle labels but inserts the bare diacritic.
        val alts = KeyboardLayouts.longPressAlternates(".", true, KeyboardLayoutStyle.SAMSUNG)
        assertEquals("◌\u064E" to "\u064E", alts.first().let { it.label to it.insertedOutput })
        // single fails unless exactly one alternate is marked default.
        assertEquals("؟", alts.single { it.isDefault }.label)
    }

    @Test
    fun failoverMetadataSwitchesTheSavedModel() = runBlocking {
        // The lambda fails the first model with HTTP 429 and succeeds for the fallback, so the
        // cast Success has didFailover set.
        val result = AiApiClient.executeWithGeminiFailover("gemini-3.5-flash-lite", listOf("gemma-4-31b-it")) { model ->
            if (model == "gemma-4-31b-it") TranscriptionResult.Success("ok")
            else TranscriptionResult.Error("quota exceeded", httpCode = 429)
        } as TranscriptionResult.Success
        assertTrue(result.didFailover)
        val prefs = PrefsManager(RuntimeEnvironment.getApplication())
        // Given the result and the model first asked for, prefs saves the fallback model and
        // returns a non-null message.
        val message = prefs.applyAutoFailoverIfNeeded(result, "gemini-3.5-flash-lite")
        assertEquals("gemma-4-31b-it", prefs.getModelId())
        assertTrue(message!!.contains("تکمیل سهمیه"))
    }
}
